/*
 * Lists code pages, each carrying the Java charset name that getText() returns; None carries no
 * name.
 */
package pa.tools;

public enum ECodePage
{
    None("")
    ,Win1251("Cp1251")
    ,CP437("Cp437")
    ,CP855("Cp855")
    ,CP866("Cp866")
    ,ISO8859_5("ISO8859_5")
    ,KOI8_R("KOI8-R")
    ;

    private final String m_text;

    ECodePage(String text)
    {
        m_text = text;
    }

    public String getText()
    {
        return m_text;
    }

}
