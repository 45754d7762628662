package pa.tools;

import java.util.LinkedHashMap;

/**
 * Именованные настройки устройства: ключ и значение типа T.
 */
public class ParamsMap<T>
{
    public class Value
    {
        private final T m_value;

        public Value(T value)
        {
            m_value = value;
        }

        public T getValue()
        {
            return m_value;
        }
    }

    private final LinkedHashMap<String, Value> m_values = new LinkedHashMap<String, Value>();

    /**
     * Returns the Value stored under key, or null when the key is missing.
     */
    public Value get(String key)
    {
        return m_values.get(key);
    }

    public void setValue(String key, T value)
    {
        m_values.put(key, new Value(value));
    }

    public T getValue(String key)
    {
        return get(key).getValue();
    }
}
