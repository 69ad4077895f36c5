/*
 * Builds the flat argument list handed to native code: a count marker, then for each parameter its
 * type code, a size marker when the code is 5 or 6, and the parameter itself. The static block
 * edits the static typeCodes table it inherits, so that typeOf reports 6 for Reference parameters.
 */
package com.jniwrapper;

import java.util.LinkedList;
import java.util.List;

final class ArgumentPacker extends ParameterTypes
{
    /**
     * Maps Reference.class to type code 6, so unions get a size marker in flatten().
     */
    static
    {
        Integer structType = new Integer(6);
        typeCodes.remove(Reference.class);
        typeCodes.put(Reference.class, structType);
    }

    /**
     * Example: two parameters with codes 1 and 5, the second of size 8, give [Marker(2),
     * Marker(1), p0, Marker(5), Marker(8), p1]. A null array gives just [Marker(0)].
     */
    static Parameter[] flatten(Parameter[] params)
    {
        List args = new LinkedList();
        if (params == null)
        {
            args.add(new Marker(0L));
        }
        else
        {
            int length = params.length;
            args.add(new Marker(length));

            for (int i = 0; i < length; i++)
            {
                Parameter p = params[i];

                int typeCode = typeOf(p);
                args.add(new Marker(typeCode));
                // Type codes 5 and 6 are followed by the parameter size
                if (typeCode == 5 || typeCode == 6)
                {
                    int size = p.getSize();
                    args.add(new Marker(size));
                }

                args.add(p);
            }
        }

        // The array is sized exactly, so toArray fills it in insertion order.
        Parameter[] result = new Parameter[args.size()];
        args.toArray(result);

        return result;
    }
}
