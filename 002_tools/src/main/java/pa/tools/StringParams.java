/*
 * Unwraps the String value stored under a key, returning null when get() finds no entry.
 */
package pa.tools;

public class StringParams extends ParamsMap<String>
{
    @Override
    public String getValue(final String key)
    {
        final Value val = get(key);
        if(null == val)
            return null;
        return val.getValue();
    }
}
