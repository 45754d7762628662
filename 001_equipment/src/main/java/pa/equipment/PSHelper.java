package pa.equipment;

import java.util.ArrayList;

/**
 * Парсер шаблоном суффикс-префикс.
 */
public class PSHelper {
  /**
   * Шаблон начала распарсивания строки
   */
  public  String prefix = new String();
  /**
   * Шаблон конца распарсивания строки
   */
  public  String suffix = new String();
  
  /**
   * Проверить "простой" пкейсинг стороки.
   * 
   * @return
   *   true - "да",
   *   false - "нет",
   */
  public boolean ifSimpleCheck() {
    // Returns true whenever the suffix is empty, whatever the prefix is.
    if (((prefix.length() == 0) &&
         (suffix.length() == 0)) ||
        ((prefix.length() != 0) &&
         (suffix.length() == 0)))
      return true;
    else
      return false;
  }
  /**
   * Разбирает полученый буфер по 
   * маркерам.
   * @param sb 
   *   Полученый буфера
   * @return
   * 	null - данных не достаточно для распарсивания
   *  массив database индексы массива содержат данные 
   *  разделенные маркером
   */
  public String[] getSimple(StringBuilder sb) {
    // Returns the whole remaining buffer as one element and empties sb. For example, prefix "$"
    // with sb "ab$12" gives ["$12"].
    int indexS = -1;
    int prefixLen = prefix.length();
    String data = null;
    
    // Если в свойствах не указан хоть один маркер, то
    // возвращаем все сраки
    if ((!prefix.isEmpty()) && (prefixLen > 0)) {
      indexS = sb.indexOf(prefix);
      if (indexS == -1) // ничего не нашли
        return null; 
    }
    // Первый маркер найден, значит идет уже 
    // стринг либо просто префикс заканчивается 
    if (indexS > 0)
      sb.delete(0, indexS);
    // The prefix itself stays in the returned text. With no prefix, an empty sb gives [""] rather
    // than null.
    data = sb.toString();
    
    if (data != null) {
      sb.delete(0, sb.length());
      return(new String[]{data}); 
    } else
      return null;
  }

  
  /**
   * Разбирает полученый буфера по 
   * маркерам.
   * @param sb 
   *   Полученый буфера
   * @return
   * 	null - данных не достаточно для распарсивания
   *  массив database индексы массива содержат данные 
   *  разделенные маркером
   */
  public String[] get(StringBuilder sb) {
    // Removes every complete frame from sb and leaves the rest in it. For example, prefix "<" and
    // suffix ">" with sb "<a><b><c" give ["a","b"] and leave "<c".
    ArrayList<String> list =
        new ArrayList<String>();
    int indexS = -1;
    int indexE = -1;
    // Длина маркера начала, конца
    int prefixLen = prefix.length();
    int suffixLen = suffix.length();
    
    for (;;)
    { 
      // Если в свойствах не указан хоть один маркер, то
      // возвращаем все сраки
      if ((!prefix.isEmpty()) && (prefixLen > 0))
        indexS = sb.indexOf(prefix);
      if ((!suffix.isEmpty()) && (suffixLen > 0))
        // Работаем с суффиксом
        indexE = sb.indexOf(suffix);
      
      if (((indexS == -1) && (indexE == -1)))
        break;
      // The text between the end of the prefix and the suffix is kept, and the frame through its
      // suffix is removed from sb.
      if ((indexS != -1) && (indexE >= indexS + prefixLen)){
        String data = sb.substring(indexS + prefixLen, 
            indexE);
        sb.delete(indexS, indexE + suffixLen);
        list.add(data); // добавляем в старший 
          // разобраный уровень
      } else if (indexE != -1){
        // With no prefix found before the suffix, everything before the suffix counts as one
        // frame. For example, suffix "\r" with "12\r34\r5" gives ["12","34"] and leaves "5".
        String data = sb.substring(0, indexE);
        sb.delete(0, indexE + suffixLen);
        list.add(data); // добавляем в старший 
        // разобраный уровень
      } else {
        // Нечего не находим для дальнейшего 
        // разбора (sb уже не содержит ничего 
        // дельнейшего разбора)
        break;
      }
    }
    // Returns null rather than an empty array when no frame was found.
    if (list.size() > 0){ 
      String[] b = new String[list.size()];
      return(list.toArray(b));     	
    }
    else
      return null;
  }
}
