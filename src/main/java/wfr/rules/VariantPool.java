/*
 * Turns Java values into Variant objects. Any null input yields the shared Variant.VARIANT_NULL,
 * and booleans yield the shared VARIANT_TRUE or VARIANT_FALSE. Double, Long and Date values (and
 * Float, via Double) are cached in static maps, so equal inputs return the same Variant. Other
 * types get a new Variant on each call. The overload is chosen from the argument's static type at
 * compile time.
 */
package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class VariantPool {

    public static final int INITIAL_POOL_SIZE = 1000;

    public static final int MAX_SIZE_STRING = 100;

    /**
     * Hashtable is synchronized and rejects null keys; the null checks in each get keep null from
     * reaching the maps. INITIAL_POOL_SIZE is only a starting capacity.
     */
    private static final Map<Date, Variant> datePool = new Hashtable<Date, Variant>(INITIAL_POOL_SIZE);

    private static final Map<Double, Variant> fractionedPool = new Hashtable<Double, Variant>(INITIAL_POOL_SIZE);

    private static final Map<Long, Variant> longPool = new Hashtable<Long, Variant>(INITIAL_POOL_SIZE);

    public static final boolean ENABLED = true;

    public static final int MAX_POOL_SIZE = 10000;

    public static final Variant get(String value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            return new Variant(value);
        }
    }

    public static final Variant get(Double value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            Variant result = fractionedPool.get(value);
            if (result == null) {
                result = new Variant(value);
                // The limit is checked before the insert using <=. A map holding exactly 10000
                // entries therefore still accepts one more and stops at 10001. After that, new
                // values are wrapped but not cached, and nothing is evicted.
                int size = fractionedPool.size();
                if (size <= MAX_POOL_SIZE) {
                    fractionedPool.put(value, result);
                }
            }
            return result;
        }
    }

    public static final Variant get(Long value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            Variant result = longPool.get(value);
            if (result == null) {
                result = new Variant(value);
                int size = longPool.size();
                if (size <= MAX_POOL_SIZE) {
                    longPool.put(value, result);
                }
            }
            return result;
        }
    }

    public static final Variant get(Date value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            Variant result = datePool.get(value);
            if (result == null) {
                result = new Variant(value);
                int size = datePool.size();
                if (size <= MAX_POOL_SIZE) {
                    datePool.put(value, result);
                }
            }
            return result;
        }
    }

    /**
     * Reached only when no narrower overload matches the static type, so a Long passed as Object
     * is wrapped anew, not pooled. A Variant is returned as the same instance.
     */
    public static final Variant get(Object value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else if (value instanceof Variant) {
            return (Variant) value;
        } else {
            return new Variant(value);
        }
    }

    public static final Variant get(Variant value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            return value;
        }
    }

    public static final Variant get(Float value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            // The float widens to double and autoboxes, which selects get(Double). The cache key
            // is therefore the widened value: 0.1f is stored under 0.10000000149011612, not 0.1.
            return get(value.doubleValue());
        }
    }

    public static final Variant get(StringBuffer value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            // The buffer's current contents are copied into a new StringBuilder, so later appends
            // to the buffer do not appear in that builder.
            return new Variant(new StringBuilder(value));
        }
    }

    public static final Variant get(StringBuilder value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            return new Variant(value);
        }
    }

    public static final Variant get(Boolean value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            if (value.booleanValue()) {
                return Variant.VARIANT_TRUE;
            } else {
                return Variant.VARIANT_FALSE;
            }
        }
    }

    public static final Variant get(ResultSet value) {
        if (value == null) {
            return Variant.VARIANT_NULL;
        } else {
            return new Variant(value);
        }
    }

    public static final void remove(String value) {
        // Strings are not pooled, so there is nothing to remove.
    }

    /**
     * Drops only the cache entry, so the next get for this value builds and caches a new Variant.
     * A null value throws, because Hashtable rejects null keys.
     */
    public static final void remove(Double value) {
        if (fractionedPool == null) {
            return;
        }
        fractionedPool.remove(value);
    }

    public static final void remove(Long value) {
        if (longPool == null) {
            return;
        }
        longPool.remove(value);
    }

    public static final void remove(Date value) {
        if (datePool == null) {
            return;
        }
        datePool.remove(value);
    }
}
