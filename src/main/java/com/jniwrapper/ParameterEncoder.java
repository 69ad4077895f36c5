/*
 * Turns parameters into the codes and flat argument lists the native layer consumes. getTypeCode
 * classifies a parameter of 1..32 bytes into a bitmask, by member kind for structs or by size for
 * references. flatten emits a count marker and then, for each parameter, either a
 * header-plus-kind/value chunk list from buildChunks or a type marker and the parameter itself.
 * Both rely on ChunkPacker, which walks struct members in order and appends a kind code (and,
 * unless counting, value words) for each member. The static block registers two extra classes in
 * the shared typeCodes map that lookupType consults.
 */
package com.jniwrapper;

import java.util.LinkedList;
import java.util.List;

/**
 * Encodes native call parameters for the 64-bit SPARC platform.
 */
public final class ParameterEncoder extends ParameterTypes
{
    /**
     * Cache the Class objects resolved in the static block through loadClass.
     */
    private static Class firstClass;
    private static Class secondClass;

    /**
     * Registers two classes in the inherited typeCodes map with codes 2 and -2; in
     * ChunkPacker.pack code 2 goes to packUnsigned while -2 falls to the default branch and makes
     * pack return false. A class that cannot be found surfaces as NoClassDefFoundError during
     * class initialization.
     */
    static
    {
        Integer integer = new Integer(2);
        typeCodes.put(firstClass == null ? (firstClass = loadClass("com.jniwrapper.ba")) : firstClass, integer);
        integer = new Integer(-2);
        typeCodes.put(secondClass == null ? (secondClass = loadClass("com.jniwrapper.ByteRun")) : secondClass, integer);
    }

    /**
     * A null parameter counts as size 0. Structs and references of 1..32 bytes get a mask built
     * per 8-byte slot; larger or empty ones get 5; everything else, and mixed structs the packer
     * rejects, get 0.
     */
    static int getTypeCode(Parameter param)
    {
        int size = (param == null ? 0 : param.getSize());
        if (0 < size && size <= 32)
        {
            if (param instanceof StructParameter)
            {
                StructParameter structParam = (StructParameter) param;
                if (allIntegral(structParam.getMembers()))
                {
                    // Integral structs start at 0x18 and add one bit per further 8-byte slot:
                    // 0x100, 0x1000, 0x10000; e.g. a 20-byte struct returns 0x18|0x100|0x1000 =
                    // 0x1118.
                    int result = 0x18;
                    if (size <= 8)
                    {
                        return result;
                    }
                    result |= 0x100;
                    if (size <= 16)
                    {
                        return result;
                    }
                    result |= 0x1000;
                    if (size <= 24)
                    {
                        return result;
                    }
                    result |= 0x10000;
                    if (size <= 32)
                    {
                        return result;
                    }
                    return 0;
                }
                else if (allFloating(structParam.getMembers()))
                {
                    // Floating structs use the same per-slot scheme with base 0x28 and bits 0x200,
                    // 0x2000, 0x20000; a 12-byte struct of three floats gives 0x28|0x200 = 0x228.
                    int result = 0x28;
                    if (size <= 8)
                    {
                        return result;
                    }
                    result |= 0x200;
                    if (size <= 16)
                    {
                        return result;
                    }
                    result |= 0x2000;
                    if (size <= 24)
                    {
                        return result;
                    }
                    result |= 0x20000;
                    if (size <= 32)
                    {
                        return result;
                    }
                    return 0;
                }
                else
                {
                    // Mixed members are packed in counting mode, so chunks hold the header at
                    // index 0 followed only by kind codes, packedCount of them; on success bit
                    // 0x08 is set and each of up to four slot tests below adds one bit from its
                    // own nibble.
                    ChunkPacker packer = new ChunkPacker(structParam, 32, true);
                    if (packer.pack())
                    {
                        int result = 0x08;
                        int packedCount = ChunkPacker.getPackedCount(packer);

                        // idx walks the kind codes from index 1: a lone 2, or a 1 followed by 1,
                        // consumes one code; any other pair consumes two, and at the last code the
                        // partner defaults to 1. E.g. kinds 7, 7, 2 give 0x20 (idx to 3), then
                        // 0x100 (idx to 4), so the result is 0x08|0x20|0x100 = 0x128.
                        int idx = 1;
                        if (idx <= packedCount)
                        {
                            long pType1 = ((Instruction) (packer.getChunks().get(idx))).getHandle();
                            long pType2 = (idx < packedCount ? ((Instruction) (packer.getChunks().get(idx + 1))).getHandle() : 1L);

                            if (pType1 == 2 || pType1 == 1 && pType2 == 1)
                            {
                                result |= 0x10;
                                ++idx;
                            }
                            else if (pType1 == 7 && pType2 == 7)
                            {
                                result |= 0x20;
                                idx += 2;
                            }
                            else if (pType1 == 1 && pType2 == 7)
                            {
                                result |= 0x40;
                                idx += 2;
                            }
                            else
                            {
                                result |= 0x80;
                                idx += 2;
                            }
                        }

                        // Second slot: same tests, with bits 0x100, 0x200, 0x400, 0x800.
                        if (idx <= packedCount)
                        {
                            long pType1 = ((Instruction) (packer.getChunks().get(idx))).getHandle();
                            long pType2 = (idx < packedCount ? ((Instruction) (packer.getChunks().get(idx + 1))).getHandle() : 1L);

                            if (pType1 == 2 || pType1 == 1 && pType2 == 1)
                            {
                                result |= 0x100;
                                ++idx;
                            }
                            else if (pType1 == 7 && pType2 == 7)
                            {
                                result |= 0x200;
                                idx += 2;
                            }
                            else if (pType1 == 1 && pType2 == 7)
                            {
                                result |= 0x400;
                                idx += 2;
                            }
                            else
                            {
                                result |= 0x800;
                                idx += 2;
                            }
                        }

                        // Third slot: same tests, with bits 0x1000 through 0x8000.
                        if (idx <= packedCount)
                        {
                            long pType1 = ((Instruction) (packer.getChunks().get(idx))).getHandle();
                            long pType2 = (idx < packedCount ? ((Instruction) (packer.getChunks().get(idx + 1))).getHandle() : 1L);

                            if (pType1 == 2 || pType1 == 1 && pType2 == 1)
                            {
                                result |= 0x1000;
                                ++idx;
                            }
                            else if (pType1 == 7 && pType2 == 7)
                            {
                                result |= 0x2000;
                                idx += 2;
                            }
                            else if (pType1 == 1 && pType2 == 7)
                            {
                                result |= 0x4000;
                                idx += 2;
                            }
                            else
                            {
                                result |= 0x8000;
                                idx += 2;
                            }
                        }

                        // Fourth slot uses bits 0x10000 through 0x80000 and does not advance idx,
                        // since nothing is read after it. A single float followed by a 2 lands in
                        // the last branch here and in the slots above.
                        if (idx <= packedCount)
                        {
                            long pType1 = ((Instruction) (packer.getChunks().get(idx))).getHandle();
                            long pType2 = (idx < packedCount ? ((Instruction) (packer.getChunks().get(idx + 1))).getHandle() : 1L);

                            if (pType1 == 2 || pType1 == 1 && pType2 == 1)
                            {
                                result |= 0x10000;
                            }
                            else if (pType1 == 7 && pType2 == 7)
                            {
                                result |= 0x20000;
                            }
                            else if (pType1 == 1 && pType2 == 7)
                            {
                                result |= 0x40000;
                            }
                            else
                            {
                                result |= 0x80000;
                            }
                        }
                        return result;
                    }
                }
            }
            else if (param instanceof Reference)
            {
                // References are coded like integral structs, by size alone; e.g. 16 bytes gives
                // 0x18|0x100 = 0x118.
                int result = 0x18;
                if (size <= 8)
                {
                    return result;
                }
                result |= 0x100;
                if (size <= 16)
                {
                    return result;
                }
                result |= 0x1000;
                if (size <= 24)
                {
                    return result;
                }
                result |= 0x10000;
                if (size <= 32)
                {
                    return result;
                }
            }
        }
        else if (param instanceof StructParameter || param instanceof Reference)
        {
            // Structs and references outside 1..32 bytes, zero size included, get code 5.
            return 5;
        }
        // Reached for null, for parameters that are neither struct nor reference, and for mixed
        // structs whose pack failed.
        return 0;
    }

    /**
     * The first entry is a Marker holding the parameter count, 0 for a null array. For parameters
     * of types t1 and t2 that are not chunked, the result is Marker(2), Marker(t1), p1,
     * Marker(t2), p2.
     */
    static Parameter[] flatten(Parameter[] array)
    {
        List params = new LinkedList();

        if (array == null)
        {
            params.add(new Marker(0L));
        }
        else
        {
            final int count = array.length;
            params.add(new Marker(count));

            List chunks;
            for (int i = 0; i < count; ++i)
            {
                Parameter param = array[i];
                final int type = typeOf(param);

                // Chunking is tried only for type 5; if buildChunks returns null (size over 16,
                // another parameter type, or an unpackable struct), the parameter goes through
                // whole, preceded by its type and its size.
                if (type == 5 && (chunks = buildChunks(param, false)) != null)
                {
                    params.add(new Marker(6L));
                    params.addAll(chunks);
                }
                else
                {
                    params.add(new Marker(type));
                    if (type == 5)
                    {
                        int size = param.getSize();
                        params.add(new Marker(size));
                    }

                    params.add(param);
                }
            }
        }

        Parameter[] paramArray = new Parameter[params.size()];
        params.toArray(paramArray);

        return paramArray;
    }

    /**
     * Recurses into struct members and array elements; a leaf fails if lookupType gives -1, 3 or
     * 4. An empty member list yields true. ChunkPacker.pack, unlike this test, treats -1 as a
     * plain word.
     */
    private static boolean allIntegral(Parameter[] params)
    {
        for (int i = 0; i < params.length; ++i)
        {
            if (params[i] instanceof StructParameter)
            {
                if (!allIntegral(((StructParameter) params[i]).getMembers()))
                {
                    return false;
                }
            }
            else if (params[i] instanceof ArrayParameter)
            {
                if (!allIntegral(((ArrayParameter) params[i]).getElements()))
                {
                    return false;
                }
            }
            else
            {
                int type = lookupType(params[i], ParameterTypes.typeCodes);
                if (type == -1)
                {
                    return false;
                }
                if (type == 3 || type == 4)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True only when every leaf, through nested structs and arrays, has code 3 or 4. An empty list
     * also yields true, but getTypeCode and buildChunks test allIntegral first, so such a struct
     * takes the integral path.
     */
    private static boolean allFloating(Parameter[] params)
    {
        for (int i = 0; i < params.length; ++i)
        {
            if (params[i] instanceof StructParameter)
            {
                if (!allFloating(((StructParameter) params[i]).getMembers()))
                {
                    return false;
                }
            }
            else if (params[i] instanceof ArrayParameter)
            {
                if (!allFloating(((ArrayParameter) params[i]).getElements()))
                {
                    return false;
                }
            }
            else
            {
                int type = lookupType(params[i], ParameterTypes.typeCodes);
                if (type != 3 && type != 4)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Builds the chunk list flatten sends for a struct or reference of 1..16 bytes: a header
     * instruction, then kind/value pairs. Returns null for any other size, for other parameter
     * types, and when the packer fails.
     */
    private static List buildChunks(Parameter structParam, boolean countFlag)
    {
        int size = (structParam == null ? 0 : structParam.getSize());
        if (size <= 0 || size > 16)
        {
            return null;
        }

        if (structParam instanceof StructParameter)
        {
            StructParameter sparam = (StructParameter) structParam;

            if (allIntegral(sparam.getMembers()))
            {
                // The struct is written into a 16-byte array, so the read at offset 8 still has
                // bytes for a 9..15-byte struct; positions past its end keep Java's zero default.
                byte[] tbuf = new byte[16];
                structParam.write(tbuf, 0);

                Instruction ins = new Instruction(1);
                List res = new LinkedList();
                res.add(ins);
                res.add(new Instruction(2));
                Int32Value param = new Int32Value();
                param.read(tbuf, 0);
                res.add(param);

                // The header counts the kind and value pairs that follow: 1, or 2 when the struct
                // is larger than 8 bytes.
                ins.setHandle(size > 8 ? 2L : 1L);

                if (size > 8)
                {
                    res.add(new Instruction(2));
                    param = new Int32Value();
                    param.read(tbuf, 8);
                    res.add(param);
                }

                return res;
            }
            else if (allFloating(sparam.getMembers()))
            {
                // Each 4-byte step adds kind 7 and an Instruction read from that offset, and the
                // header ends at the pair count; e.g. 12 bytes gives offsets 0, 4 and 8 and a
                // handle of 3.
                byte[] tbuf = Parameter.toBytes(structParam);

                Instruction ins = new Instruction(0);
                List res = new LinkedList();
                res.add(ins);
                for (int idx = 0; idx < size; idx += 4)
                {
                    ins.setHandle(idx / 4 + 1);
                    res.add(new Instruction(7));

                    Instruction fl = new Instruction();
                    fl.read(tbuf, idx);
                    res.add(fl);
                }
                return res;
            }
            else
            {
                // Mixed structs are packed with values kept (countFlag false), so each kind code
                // is followed by its value, and the header handle is the number of kind codes.
                ChunkPacker packer = new ChunkPacker(sparam, 16, false);
                if (packer.pack())
                {
                    return packer.getChunks();
                }
                return null;
            }
        }
        else if (structParam instanceof Reference && (structParam.getSize() <= 32))
        {
            byte[] tbuf = new byte[32];
            structParam.write(tbuf, 0);

            Instruction ins = new Instruction(structParam.getSize() / 8 + (structParam.getSize() % 8 > 0 ? 1 : 0));
            List res = new LinkedList();
            res.add(ins);
            for (int idx = 0; idx < structParam.getSize(); idx += 8)
            {
                res.add(new Instruction(2));
                Int32Value param = new Int32Value();
                param.read(tbuf, idx);
                res.add(param);
            }

            return res;
        }
        return null;
    }

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError with the same message, so
     * the static initializer can call it without a try block.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Walks the member list once, appending for each member a kind code and, unless countFlag is
     * set, its value words. packedCount ends as the number of kind codes, which getTypeCode uses
     * as the last index it reads.
     */
    private static final class ChunkPacker extends PackerBase
    {


        /**
         * Dispatches on the lookupType code: -1, 0 and 2 become one word; 1 goes to
         * packCharPointer; 3 becomes a float; 4 becomes a double. Any other code returns false
         * with chunks partly built. The counters are reset, but chunks is not cleared, so a second
         * call appends after the first run's entries.
         */
        public final boolean pack()
        {
            packedCount = 0;
            position = 0;
            wordCount = 0;

            Instruction ins = new Instruction();
            chunks.add(ins);

            // paramIndex is a field so packCharPointer can advance it past merged members; the
            // loop increment then moves to the first member not yet packed.
            for (paramIndex = 0; paramIndex < params.length; ++paramIndex)
            {
                boolean packed;
                switch (ParameterTypes.lookupType(params[paramIndex], ParameterTypes.typeCodes))
                {
                    case -1:
                    case 0:
                    case 2:
                        packed = packUnsigned();
                        break;
                    case 1:
                        packed = packCharPointer();
                        break;
                    case 3:
                        packed = packFloat();
                        break;
                    case 4:
                        packed = packDouble();
                        break;
                    default:
                        packed = false;
                        break;
                }
                if (!packed)
                {
                    return false;
                }
            }
            // The header handle is set only once every member has packed; after a failure it stays
            // as constructed.
            ins.setHandle(packedCount);
            return true;
        }

        static int getPackedCount(ChunkPacker packer)
        {
            return packer.packedCount;
        }

        /**
         * Array members are replaced by their elements, one level deep, so each element is packed
         * on its own; e.g. members {a, arr[3]} become {a, arr0, arr1, arr2}. Structs among the
         * members are left whole.
         */
        public ChunkPacker(StructParameter structParam, int maxSize, boolean countFlag)
        {
            super(structParam.getMembers(), maxSize, countFlag);

            int paramCount = 0;
            boolean hasArray = false;
            for (int i = 0; i < params.length; i++)
            {
                if (params[i] instanceof ArrayParameter)
                {
                    hasArray = true;
                    paramCount += ((ArrayParameter) params[i]).getLength();
                }
                else
                {
                    paramCount++;
                }
            }

            // Rebuilds params whenever some member is an array, so every array is expanded.
            if (hasArray)
            {
                Parameter[] tmp = new Parameter[paramCount];
                for (int i = 0, j = 0; i < params.length; i++)
                {
                    if (params[i] instanceof ArrayParameter)
                    {
                        ArrayParameter array = (ArrayParameter) params[i];
                        for (int k = 0; k < array.getLength(); k++)
                        {
                            tmp[j++] = array.getElement(k);
                        }
                    }
                    else
                    {
                        tmp[j++] = params[i];
                    }
                }
                params = tmp;
            }
        }

        /**
         * Appends kind 2 and, when values are kept, the member itself as the value.
         */
        private final boolean packUnsigned()
        {
            position++;
            wordCount++;
            chunks.add(new Instruction(2));
            if (!countFlag)
            {
                chunks.add(params[paramIndex]);
            }
            packedCount++;
            return true;
        }

        /**
         * Appends two kind-7 entries, each followed, when values are kept, by an Instruction read
         * from offset 0 or 4 of the member's bytes. packedCount grows by 2, so getTypeCode sees a
         * 7, 7 pair.
         */
        private final boolean packDouble()
        {
            byte[] bytes = Parameter.toBytes(params[paramIndex]);
            chunks.add(new Instruction(7));
            if (!countFlag)
            {
                Instruction low = new Instruction();
                low.read(bytes, 0);
                chunks.add(low);
            }
            chunks.add(new Instruction(7));
            if (!countFlag)
            {
                Instruction high = new Instruction();
                high.read(bytes, 4);
                chunks.add(high);
            }
            wordCount += 2;
            packedCount += 2;
            return true;
        }

        /**
         * Appends a single kind-7 entry, plus an Instruction read from the member's bytes when
         * values are kept.
         */
        private final boolean packFloat()
        {
            chunks.add(new Instruction(7));
            if (!countFlag)
            {
                byte[] bytes = Parameter.toBytes(params[paramIndex]);
                Instruction flt = new Instruction();
                flt.read(bytes, 0);
                chunks.add(flt);
            }
            wordCount++;
            packedCount++;
            return true;
        }

        // packs consecutive small values of the same kind into one long-sized word
        private final boolean packCharPointer()
        {
            final int count = params.length;
            position++;
            wordCount++;

            int longLength;
            byte[] bytes = new byte[longLength = PlatformContext.getLongLength()];

            int size = 0;
            while (size < longLength)
            {
                if (!countFlag)
                {
                    byte[] tbytes = Parameter.toBytes(params[paramIndex]);
                    System.arraycopy(tbytes, 0, bytes, size, tbytes.length);
                }

                size += params[paramIndex].getSize();
                if (paramIndex + 1 != count &&
                        ParameterTypes.lookupType(params[paramIndex + 1], ParameterTypes.typeCodes) == 1
                        && size + params[paramIndex + 1].getSize() <= longLength)
                {
                    paramIndex++;
                }
                else
                {
                    break;
                }
            }
            if (size > PlatformContext.getIntLength())
            {
                chunks.add(new Instruction(2));
                if (!countFlag)
                {
                    Int32Value param = new Int32Value();
                    param.read(bytes, 0);
                    chunks.add(param);
                }
                wordCount++;
            }
            else
            {
                chunks.add(new Instruction(1));
                if (!countFlag)
                {
                    Instruction chunk = new Instruction();
                    chunk.read(bytes, 0);
                    chunks.add(chunk);
                }
            }
            packedCount++;
            return true;
        }

        /**
         * Index of the member being packed, shared between pack and its helpers.
         */
        private int paramIndex;
        /**
         * Count of kind codes appended after the header; becomes the header's handle.
         */
        private int packedCount;

        {
            packedCount = 0;
        }


    }

    /**
     * Holds the member list, the countFlag (true means kind codes only, no values) and the chunk
     * list that subclasses append to.
     */
    private abstract static class PackerBase
    {


        protected PackerBase(Parameter[] params, int maxSize, boolean countFlag)
        {
            this.params = params;
            this.countFlag = countFlag;
        }

        public final List getChunks()
        {
            return chunks;
        }

        protected Parameter[] params;
        protected boolean countFlag;
        protected List chunks;
        {
            chunks = new LinkedList();
        }

        protected int position;
        {
            position = 0;
        }

        protected int wordCount;
        {
            wordCount = 0;
        }


    }
}
