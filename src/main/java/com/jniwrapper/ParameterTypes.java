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
        // register parameter types: 0 a pointer-sized word (addresses, and data passed by its
        // address), 1 an integer of up to 4 bytes (or of the platform size), 2 an 8-byte integer,
        // 3 a C float, 4 a C double, 5 a structure or union passed by value
        Integer intCode = new Integer(0);
        typeCodes.put(CallbackWriter.class, intCode);
        typeCodes.put(CallbackWriter.RawPointer.class, intCode);
        typeCodes.put(Pointer.class, intCode);
        typeCodes.put(InlineParameter.class, intCode);
        typeCodes.put(ElementsAccess.class, intCode);
        typeCodes.put(AbstractStringArray.class, intCode);

        Integer integralCode = new Integer(1);
        typeCodes.put(Instruction.class, integralCode);
        typeCodes.put(Marker.class, integralCode);
        typeCodes.put(ByteParameter.class, integralCode);
        typeCodes.put(UnsignedByte.class, integralCode);
        typeCodes.put(Char.class, integralCode);
        typeCodes.put(Int16.class, integralCode);
        typeCodes.put(bg.class, integralCode);
        typeCodes.put(BooleanValue.class, integralCode);
        typeCodes.put(ValueBase.class, integralCode);

        Integer longCode = new Integer(2);
        typeCodes.put(Int32Value.class, longCode);

        typeCodes.put(CFloat.class, new Integer(3));
        typeCodes.put(Int64Value.class, new Integer(4));

        Integer stuctCode = new Integer(5);
        typeCodes.put(StructParameter.class, stuctCode);
        typeCodes.put(Reference.class, stuctCode);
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
            flatParams.add(new Marker(0L));
        } else {
            int length = params.length;
            flatParams.add(new Marker(length));

            for (int i = 0; i < length; i++) {
                Parameter p = params[i];
                int type = typeOf(p);

                flatParams.add(new Marker(type));
                // Only structure parameters (code 5) carry an extra size entry, placed before the
                // parameter.
                if (type == 5) {
                    flatParams.add(new Marker(p.getSize()));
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
