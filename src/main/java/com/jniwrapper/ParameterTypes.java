package com.jniwrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Identified parameter types.
 */
class ParameterTypes {
    // parameters types
    protected static final Map typeCodes = new HashMap();

    static {
        // register parameter types
        Integer intCode = new Integer(0);
        typeCodes.put(IntParameter.class, intCode);
        typeCodes.put(UIntParameter.class, intCode);
        typeCodes.put(CharParameter.class, intCode);
        typeCodes.put(InlineParameter.class, intCode);

        Integer integralCode = new Integer(1);
        typeCodes.put(LongParameter.class, integralCode);
        typeCodes.put(ByteParameter.class, integralCode);
        typeCodes.put(IntegralParameter.class, integralCode);
        typeCodes.put(ShortParameter.class, integralCode);
        typeCodes.put(WideCharParameter.class, integralCode);

        Integer floatCode = new Integer(2);
        typeCodes.put(FloatParameter.class, floatCode);
        typeCodes.put(DoubleParameter.class, floatCode);

        Integer enumCode = new Integer(3);
        typeCodes.put(EnumParameter.class, enumCode);

        Integer pointerCode = new Integer(4);
        typeCodes.put(PointerParameter.class, pointerCode);

        Integer stuctCode = new Integer(5);
        // Inline structures share the int code, so flatten never writes a size entry for them.
        typeCodes.put(InlineStructure.class, intCode);
        typeCodes.put(StructureParameter.class, stuctCode);
    }

    /**
     * Finds in a specified map (typeCodes specified) mapping for a specified object param class or closest superclass.
     * Saves the found mapping to the given map as a mapping for the parameter's class.
     *
     * @param param     parameter instance for which to find conversion mapping
     * @param typeCodes map, containing conversion mapping info
     * @return parameter type
     */
    static final int lookupType(Parameter param, Map typeCodes) {
        // The exact class is tried first; after that the first assignable key in HashMap order
        // wins, so with two matching supertypes the result is not fixed.
        Class clazz = param.getClass();
        Integer type = (Integer) typeCodes.get(clazz);

        if (type == null) {
            for (Iterator mapsEntries = typeCodes.entrySet().iterator(); mapsEntries.hasNext(); ) {
                Map.Entry entry = (Map.Entry) mapsEntries.next();
                Class key = (Class) entry.getKey();

                if (key.isAssignableFrom(clazz)) {
                    type = (Integer) entry.getValue();
                    break;
                }
            }

            if (type == null)
                throw new RuntimeException("Unable to get parameter type for specified parameter: " + param);
            else
                typeCodes.put(clazz, type);
        }

        return type.intValue();
    }

    /**
     * Finds in a global map mapping for a specified object param class or closest superclass.
     *
     * @param param parameter instance for which to find conversion mapping
     * @return parameter type
     */
    static final int typeOf(Parameter param) {
        // The shared map is locked because lookupType can write to it.
        synchronized (typeCodes) {
            return lookupType(param, typeCodes);
        }
    }

    /**
     * Builds the flat argument list: the parameter count, then for each parameter its type code,
     * its size for structures, and the parameter itself.
     *
     * @param params parameters
     * @return the list of flatten parameters
     */
    static Parameter[] flatten(Parameter[] params) {
        List flatParams = new LinkedList();
        if (params == null) {
            // A null array is flattened the same way as an empty one: just a count of zero.
            flatParams.add(new IntegerArgument(0L));
        } else {
            int length = params.length;
            flatParams.add(new IntegerArgument(length));

            for (int i = 0; i < length; i++) {
                Parameter p = params[i];
                int type = typeOf(p);

                flatParams.add(new IntegerArgument(type));
                // Only structure parameters (code 5) carry an extra size entry, placed before the
                // parameter.
                if (type == 5) {
                    flatParams.add(new IntegerArgument(p.getSize()));
                }
                flatParams.add(p);
            }
        }

        int size = flatParams.size();
        Parameter[] ps = new Parameter[size];
        flatParams.toArray(ps);
        return ps;
    }

}
