/*
 * Works out how struct and reference arguments of 1 to 16 bytes are split into byte units, where
 * small members add up in groups of 8, and slots, which are code-3 pairs or code-4 members.
 * classify turns those counts into a bit-combined int. flatten rewrites an argument array into a
 * Marker-prefixed list in which such arguments are replaced by the instruction and value entries a
 * layout produced. Both run the same checks in the same order: a 16-byte struct whose leaves pass
 * isPlain or isCompact gets a fixed two-part split, other structs go through FieldLayout, and
 * references go through ArrayLayout, each built on LayoutBase with a limit of 2. Type codes come
 * from typeCodes2, which the static initializer fills once from the inherited typeCodes plus extra
 * entries.
 */
package com.jniwrapper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class converts high level parameters into low level ones depending on current OS platform and compiler.
 */
final class ParameterEncoder2 extends ParameterTypes
{
    /**
     * Map: Class (parameter type) --> Integer (parameter type code).
     */
    protected static final Map typeCodes2 = new HashMap();

    /**
     * Class objects cached by the static initializer; each starts null, so every guarded loadClass
     * call below runs once during class initialization.
     */
    private static Class baClass;
    private static Class qClass;
    private static Class caClass;
    private static Class aClass;
    private static Class asClass;
    private static Class cnClass;
    private static Class bgClass;
    private static Class bbClass;
    private static Class chClass;
    private static Class ahClass;
    /**
     * Not set by the static initializer; ArrayLayout.encode loads it on first use and tests array
     * element classes against it before csClass.
     */
    static Class bdClass; // com.jniwrapper.bd
    static Class csClass; // com.jniwrapper.cs

    /**
     * Registers ba under code 2 in the inherited typeCodes map itself, so every user of that map
     * sees the entry, then copies the map into typeCodes2 before adding entries that only this
     * class consults; the put must come before putAll or typeCodes2 would lack ba.
     */
    static
    {
        Integer integer = new Integer(2);
        if(baClass == null)
        {
            baClass = loadClass("com.jniwrapper.ba");
        }
        typeCodes.put(baClass, integer);
        // putAll copies only the mappings present at this moment, so later changes to typeCodes do
        // not reach typeCodes2.
        typeCodes2.putAll(typeCodes);
        Integer integer1 = new Integer(-2);
        if(qClass == null)
        {
            qClass = loadClass("com.jniwrapper.ByteRun");
        }
        // Code -2 marks ByteRun members, which FieldLayout.encode treats as runs of bit-level bytes.
        typeCodes2.put(qClass, integer1);
        Integer integer2 = new Integer(7);
        if(caClass == null)
        {
            caClass = loadClass("com.jniwrapper.Char");
        }
        // The 1-byte types share code 7 and the 2-byte types code 8; FieldLayout packs
        // codes 1, 7 and 8 into pending bytes.
        typeCodes2.put(caClass, integer2);
        if(aClass == null)
        {
            aClass = loadClass("com.jniwrapper.ByteParameter");
        }
        typeCodes2.put(aClass, integer2);
        if(asClass == null)
        {
            asClass = loadClass("com.jniwrapper.UnsignedByte");
        }
        typeCodes2.put(asClass, integer2);
        Integer integer3 = new Integer(8);
        if(cnClass == null)
        {
            cnClass = loadClass("com.jniwrapper.Int16");
        }
        typeCodes2.put(cnClass, integer3);
        if(bgClass == null)
        {
            bgClass = loadClass("com.jniwrapper.bg");
        }
        typeCodes2.put(bgClass, integer3);
        if(bbClass == null)
        {
            bbClass = loadClass("com.jniwrapper.bb");
        }
        typeCodes2.put(bbClass, integer3);
        // HandleParameter and UnsignedLong get code 8 like Int16, so FieldLayout groups them with
        // the other code-8 members.
        if(chClass == null)
        {
            chClass = loadClass("com.jniwrapper.HandleParameter");
        }
        typeCodes2.put(chClass, integer3);
        if(ahClass == null)
        {
            ahClass = loadClass("com.jniwrapper.UnsignedLong");
        }
        typeCodes2.put(ahClass, integer3);
    }


    /**
     * Recurses through struct members and array elements and returns false at the first leaf whose
     * typeCodes code is -1, 3 or 4. An empty member array, and so a struct with no leaves, counts
     * as plain.
     */
    private static boolean isPlain(Parameter aparameter[])
    {
        for(int i = 0; i < aparameter.length; i++)
        {
            if(aparameter[i] instanceof StructParameter)
            {
                if(!isPlain(((StructParameter) aparameter[i]).getMembers()))
                {
                    return false;
                }
            } else
            {
                if(aparameter[i] instanceof ArrayParameter)
                {
                    if(!isPlain(((ArrayParameter) aparameter[i]).getElements()))
                    {
                        return false;
                    }
                    continue;
                }
                int j;
                // For example, a struct whose leaves have codes 2 and 2 is plain, while one
                // holding any code-3 field is not.
                if((j = ParameterTypes.lookupType(aparameter[i], typeCodes)) == -1 || j == 3 || j == 4)
                {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Counterpart of isPlain that succeeds only when every leaf's typeCodes code is 3 or 4.
     * Because classify and flatten test isPlain first, a struct with no leaves, which passes both,
     * is always handled as plain.
     */
    private static boolean isCompact(Parameter aparameter[])
    {
        for(int i = 0; i < aparameter.length; i++)
        {
            if(aparameter[i] instanceof StructParameter)
            {
                if(!isCompact(((StructParameter) aparameter[i]).getMembers()))
                {
                    return false;
                }
            } else
            {
                if(aparameter[i] instanceof ArrayParameter)
                {
                    if(!isCompact(((ArrayParameter) aparameter[i]).getElements()))
                    {
                        return false;
                    }
                    continue;
                }
                int j;
                if((j = ParameterTypes.lookupType(aparameter[i], typeCodes)) != 3 && j != 4)
                {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Returns 0 for null, for sizes outside 1 to 16, for parameters that are neither structs nor
     * references, and when a layout fails. Every other result has bit 8 set and is ORed with 4 for
     * one byte unit, 128 for two, 1 for one slot, 64 for two, or 0x18 or 0x28 when both kinds
     * occur.
     */
    static int classify(Parameter parameter)
    {
        int i = parameter != null ? parameter.getSize() : 0;
        if(i > 0 && i <= 16)
        {
            int j;

            int k;

            boolean flag;

            if(parameter instanceof StructParameter)
            {
                int l = 0;
                // A 16-byte plain struct gets 136 without running FieldLayout; this equals 8 |
                // 128, the value the FieldLayout branch gives for two byte units.
                if(i == 16 && isPlain(((StructParameter) parameter).getMembers()))
                {
                    l = 136;
                } else
                {
                    // A 16-byte compact struct gets 72, equal to 8 | 64, the two-slot result
                    // below.
                    if(i == 16 && isCompact(((StructParameter) parameter).getMembers()))
                    {
                        l = 72;
                    } else
                    {
                        FieldLayout fieldlayout;
                        // With limit 2, encode fails once byteCount plus slotCount exceeds 2 after
                        // any member; a failure leaves l at 0.
                        if((flag = (fieldlayout = new FieldLayout((StructParameter) parameter, 2, false)).encode()))
                        {
                            j = fieldlayout.getByteCount();
                            k = fieldlayout.getSlotCount();
                            long l1;
                            l = 8;
                            if(j > 0 && k > 0)
                            {
                                // Index 0 of items holds the header instruction, so items.get(1)
                                // is the instruction emitted for the first member. A handle of 4
                                // gives 8 | 0x18 = 24, and any other handle gives 8 | 0x28 = 40.
                                l1 = ((Instruction) fieldlayout.getItems().get(1)).getHandle();
                                if(l1 == 4L)
                                {
                                    l |= 0x18;
                                } else
                                {
                                    l |= 0x28;
                                }
                            } else
                            if(k > 0)
                            {
                                // One slot gives 8 | 1 = 9, and two slots give 8 | 64 = 72.
                                l1 = k != 2 ? 1L : 64L;
                                l = (int) ((long) l | l1);
                            } else
                            if(j > 0)
                            {
                                // One byte unit gives 8 | 4 = 12, and two give 8 | 128 = 136.
                                l1 = j != 2 ? 4L : 128L;
                                l = (int) ((long) l | l1);
                            }
                        }
                    }
                }
                return l;
            }

            // References use ArrayLayout; if its encode fails, control falls through to return 0.
            if(parameter instanceof Reference)
            {
                ArrayLayout arraylayout;
                if((flag = (arraylayout = new ArrayLayout((Reference) parameter, 2, false)).encode()))
                {
                    int i1 = 0;
                    j = arraylayout.getByteCount();
                    k = arraylayout.getSlotCount();
                    // The size test uses the reference's own getSize. Above 8 bytes the order of
                    // tests ranks two or more byte units over two or more slots. For example,
                    // byteCount 2 with slotCount 2 gives 136, and a single byte unit with at most
                    // one slot gives 40.
                    if(parameter.getSize() > 8)
                    {
                        if(j > 1)
                        {
                            i1 = 136;
                        } else
                        if(k > 1)
                        {
                            i1 = 72;
                        } else
                        if(j > 0)
                        {
                            i1 = 40;
                        } else
                        {
                            i1 = 24;
                        }
                    } else
                    if(j > 0)
                    {
                        // Up to 8 bytes only two results exist: 12 when any byte unit was counted,
                        // otherwise 9.
                        i1 = 12;
                    } else
                    {
                        i1 = 9;
                    }
                    return i1;
                }
            }
        }
        return 0;
    }


    /**
     * The output starts with a Marker holding the argument count, which is 0 for a null array.
     * Each argument then adds Marker(typeOf code) and the argument itself. A code-5 argument that
     * a layout accepts instead adds Marker(6) and the layout's entries, and one that no layout
     * accepts adds Marker(5), Marker(size) and the argument. For example, [a, s] with typeOf(a) =
     * 1 and s a 16-byte plain struct yields Marker(2), Marker(1), a, Marker(6) and five entries
     * built from s.
     */
    static Parameter[] flatten(Parameter aparameter[])
    {
        Object obj = new LinkedList();
        if(aparameter == null)
        {
            ((List) (obj)).add(new Marker(0L));
        } else
        {
            int i = aparameter.length;
            ((List) (obj)).add(new Marker(i));
            for(int k = 0; k < i; k++)
            {
                Parameter parameter;
                int j;
                // Only typeOf code 5 is considered for splitting, and the size and type tests that
                // follow match classify's, so both agree on which arguments get a layout.
                if((j = typeOf(parameter = aparameter[k])) == 5)
                {
                    int l = 0;
                    Object obj1 = parameter;
                    List list;
                    if((l = parameter != null ? ((Parameter) obj1).getSize() : 0) > 0 && l <= 16)
                    {
                        if(obj1 instanceof StructParameter)
                        {
                            byte abyte0[];

                            // The struct's raw bytes are read into two Int32Value entries at
                            // offsets 0 and 8. The list takes FieldLayout's shape: a leading
                            // instruction in the header position, followed by an instruction/value
                            // pair for each half, all tagged 2 here.
                            if(l == 16 && isPlain(((StructParameter) obj1).getMembers()))
                            {
                                abyte0 = Parameter.toBytes((Parameter) obj1);
                                Int32Value int32value;
                                (int32value = new Int32Value()).read(abyte0, 0);
                                Int32Value int32value1;
                                (int32value1 = new Int32Value()).read(abyte0, 8);
                                LinkedList linkedlist = new LinkedList();
                                linkedlist.add(new Instruction(2));
                                linkedlist.add(new Instruction(2));
                                linkedlist.add(int32value);
                                linkedlist.add(new Instruction(2));
                                linkedlist.add(int32value1);
                                list = linkedlist;
                            } else
                            {
                                // The compact variant makes the same split but tags each half with
                                // Instruction(4) instead of Instruction(2).
                                if(l == 16 && isCompact(((StructParameter) obj1).getMembers()))
                                {
                                    abyte0 = Parameter.toBytes((Parameter) obj1);
                                    Int32Value int32value2;
                                    (int32value2 = new Int32Value()).read(abyte0, 0);
                                    Int32Value int32value3;
                                    (int32value3 = new Int32Value()).read(abyte0, 8);
                                    LinkedList linkedlist1 = new LinkedList();
                                    linkedlist1.add(new Instruction(2));
                                    linkedlist1.add(new Instruction(4));
                                    linkedlist1.add(int32value2);
                                    linkedlist1.add(new Instruction(4));
                                    linkedlist1.add(int32value3);
                                    list = linkedlist1;
                                } else
                                {
                                    FieldLayout fieldlayout;
                                    // A failed encode yields null, which sends the argument down
                                    // the unsplit Marker(5), Marker(size) path below.
                                    list = (fieldlayout = new FieldLayout((StructParameter) obj1, 2, false)).encode() ? fieldlayout.getItems() : null;
                                }
                            }
                        } else
                        if(obj1 instanceof Reference)
                        {
                            ArrayLayout arraylayout;
                            list = (arraylayout = new ArrayLayout((Reference) obj1, 2, false)).encode() ? arraylayout.getItems() : null;
                        } else
                        {
                            list = null;
                        }
                    } else
                    {
                        list = null;
                    }
                    List list1;
                    // getItems returns the layout's own list, so addAll copies its entries into
                    // the output after Marker(6), in place of the argument itself.
                    if((list1 = list) != null)
                    {
                        ((List) (obj)).add(new Marker(6L));
                        ((List) (obj)).addAll(list1);
                    } else
                    {
                        // An unsplit code-5 argument carries its byte size in an extra Marker
                        // between its code and the argument.
                        int i1 = parameter.getSize();
                        ((List) (obj)).add(new Marker(j));
                        ((List) (obj)).add(new Marker(i1));
                        ((List) (obj)).add(parameter);
                    }
                } else
                {
                    ((List) (obj)).add(new Marker(j));
                    ((List) (obj)).add(parameter);
                }
            }

        }
        // toArray with a typed Parameter array requires every Marker, Instruction and value added
        // above to be a Parameter; otherwise it throws ArrayStoreException.
        Parameter[] obj2;

        ((List) (obj)).toArray(obj2 = new Parameter[((List) (obj)).size()]);
        return ((Parameter []) (obj2));
    }


    /**
     * Converts a missing class into NoClassDefFoundError, an unchecked Error, so the static
     * initializer can call it. A failure during initialization leaves ParameterEncoder2 unusable
     * for the rest of the JVM's life.
     */
    static Class loadClass(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    /**
     * Lays out a struct's members. Small members add their sizes to pendingBits until a group of 8
     * closes into byteCount, and code-3 pairs and code-4 members each add to slotCount. Every
     * accepted member emits an instruction, followed by the member's value unless packed is set.
     */
    private static final class FieldLayout extends LayoutBase
    {
        /**
         * Index into members used by encode's loop and by its look-ahead at members[position + 1];
         * ByteRun skipping and code-3 pairing advance it inside the switch.
         */
        private int position;
        /**
         * Count of emitted instruction entries, stored in the header at the end; a merged code-3
         * pair counts once, and a ByteRun counts once per byte.
         */
        private int itemCount;
        /**
         * Sizes gathered toward the current group; reaching exactly 8 closes one byte unit, and
         * going above 8 makes encode fail.
         */
        private int pendingBits;
        /**
         * The struct's packing value; only values of 4 or more turn on the padding rule for small
         * members.
         */
        private int alignment;

        /**
         * Copies the struct's packing and expands array members one level. For example, [a,
         * char[3], b] counts 1 + 3 + 1 = 5 and becomes [a, c0, c1, c2, b]; nested structs, and
         * array elements that are themselves arrays, stay whole.
         */
        public FieldLayout(StructParameter structparameter, int i, boolean flag)
        {
            super(structparameter.getMembers(), 2, flag);
            alignment = structparameter.getPacking();
            int j = 0;
            boolean hasArray = false;
            for(int i1 = 0; i1 < members.length; i1++)
            {
                if(members[i1] instanceof ArrayParameter)
                {
                    hasArray = true;
                    j += ((ArrayParameter) members[i1]).getLength();
                } else
                {
                    j++;
                }
            }

            // array members are expanded into their single elements
            if(hasArray)
            {
                Parameter aparam[] = new Parameter[j];
                j = 0;
                for(int k1 = 0; k1 < members.length; k1++)
                {
                    if(members[k1] instanceof ArrayParameter)
                    {
                        ArrayParameter arrayparameter;
                        for(int j1 = 0; j1 < (arrayparameter = (ArrayParameter) members[k1]).getLength(); j1++)
                        {
                            aparam[j++] = arrayparameter.getElement(j1);
                        }

                    } else
                    {

                        aparam[j++] = members[k1];
                    }
                }

                members = aparam;
            }
        }


        /**
         * Resets the counters but not items, so a second call on the same instance appends a
         * second header and set of entries; classify and flatten build a fresh layout for each
         * use. encode returns false as soon as a member has an unsupported code or the units
         * exceed limit, leaving items partly filled.
         */
        public final boolean encode()
        {
            itemCount = 0;
            pendingBits = 0;
            byteCount = 0;
            slotCount = 0;
            // Header entry whose handle becomes itemCount after the loop; it must stay at index 0
            // for classify's items.get(1) to reach the first member's instruction.
            Instruction instruction = new Instruction();
            items.add(instruction);
            for(position = 0; position < members.length; position++)
            {
                int k1;
                boolean flag = false;
                label0:
                switch(k1 = ParameterTypes.lookupType(members[position], ParameterEncoder2.typeCodes2))
                {
                    // Only the last ByteRun of a consecutive series is expanded, one
                    // Instruction(7) per byte, each followed by a ByteParameter of that byte when
                    // not packed.
                    case -2:
                        // Consecutive ByteRun members collapse to the last one, and only that one's
                        // array bytes are emitted. Each byte adds one unit to pendingBits.
                        while(position + 1 < members.length && members[position + 1] instanceof ByteRun)
                        {
                            position++;
                        }
                        ArrayParameter arrayparameter;
                        byte abyte0[];
                        int i1 = (abyte0 = Parameter.toBytes(arrayparameter = ((ByteRun) members[position]).getArray())).length;
                        for(int j1 = 0; j1 < i1; j1++)
                        {
                            items.add(new Instruction(7));
                            if(!packed)
                            {
                                items.add(new ByteParameter(abyte0[j1]));
                            }
                            itemCount++;
                        }

                        // For example, with pendingBits at 5, a 4-byte run gives 9, so byteCount
                        // grows by one and pendingBits becomes 1. If the run's bytes plus
                        // pendingBits exceed 16, pendingBits stays above 8 and encode fails.
                        if(i1 + pendingBits >= 8)
                        {
                            byteCount++;
                            pendingBits = (i1 + pendingBits) - 8;
                        } else
                        {
                            pendingBits += i1;
                        }
                        flag = true;
                        break;

                    // These codes take a whole byte unit each and are accepted only at a group
                    // boundary; with pendingBits non-zero, flag stays false and encode fails.
                    case -1:
                    case 0:
                    case 2:
                        if(pendingBits != 0)
                        {
                            break;
                        }
                        flag = true;
                        byteCount++;
                        items.add(new Instruction(2));
                        if(!packed)
                        {
                            items.add(members[position]);
                        }
                        itemCount++;
                        break;

                    case 1:
                    case 7:
                    case 8:
                        flag = true;
                        Parameter parameter = members[position];
                        int l = parameter.getSize();
                        int l1 = k1;
                        int k2;
                        // With packing of 4 or more, a small member is widened to end at 4 or 8
                        // and tagged Instruction(1) when it does not fill the group and is
                        // followed by something other than code 1, 7 or 8. For example, at
                        // pendingBits 0 a 2-byte member gives l = 4, and at pendingBits 4 the same
                        // member gives 6 > 4, so l = 8 - 4 = 4 and the group closes. The last
                        // member is never padded.
                        if(alignment >= 4 && pendingBits + l < 8 && position + 1 < members.length)
                        {
                            if(!((k2 = ParameterTypes.lookupType(members[position + 1], ParameterEncoder2.typeCodes2)) == 7 || k2 == 8 || k2 == 1))
                            {
                                l = (pendingBits + l > 4 ? 8 : 4) - pendingBits;
                                l1 = 1;
                            }
                        }
                        pendingBits += l;
                        items.add(new Instruction(l1));
                        if(!packed)
                        {
                            items.add(parameter);
                        }
                        itemCount++;
                        break;

                    // A code-3 member looks at its successor: another code 3 merges both into one
                    // slot, a following code 1 or 8 adds it to the open group, and a following
                    // code 4 fails encode.
                    case 3:
                        flag = true;
                        if(position + 1 < members.length)
                        {
                            int k;
                            if((k = ParameterTypes.lookupType(members[position + 1], ParameterEncoder2.typeCodes2)) == 3)
                            {
                                // Any open group is closed into byteCount first, so the merged
                                // pair always occupies a slot of its own.
                                if(pendingBits != 0)
                                {
                                    pendingBits = 0;
                                    byteCount++;
                                }
                                items.add(new Instruction(4));
                                if(!packed)
                                {
                                    // The two members are written at offsets 0 and 4 of an 8-byte
                                    // buffer and read back as one Int64Value, so a single value
                                    // entry stands for both; position++ then consumes the second
                                    // member.
                                    byte abyte1[] = new byte[8];
                                    members[position].write(abyte1, 0);
                                    members[position + 1].write(abyte1, 4);
                                    Int64Value int64value = new Int64Value();
                                    int64value.read(abyte1, 0);
                                    items.add(int64value);
                                }
                                position++;
                                slotCount++;
                                itemCount++;
                                break label0;
                            }
                            if(pendingBits < 8 && (k == 1 || k == 8))
                            {
                                pendingBits += members[position].getSize();
                                items.add(new Instruction(1));
                                if(!packed)
                                {
                                    items.add(members[position]);
                                }
                                itemCount++;
                                break;
                            }
                            if(pendingBits < 8 && k == 4)
                            {
                                flag = false;
                                break;
                            }
                        }
                        // When the successor is missing or has any other code, a member that meets
                        // an open group of exactly 4 joins it, so a 4-byte member brings it to 8
                        // and closes one byte unit.
                        if(pendingBits == 4)
                        {
                            pendingBits += members[position].getSize();
                            items.add(new Instruction(1));
                            if(!packed)
                            {
                                items.add(members[position]);
                            }
                        } else
                        {
                            // Any other non-zero group is counted as one byte unit before the
                            // member takes a new slot.
                            byteCount += pendingBits <= 0 ? 0 : 1;
                            pendingBits = 0;
                            slotCount++;
                            items.add(new Instruction(k1));
                            if(!packed)
                            {
                                items.add(members[position]);
                            }
                        }
                        itemCount++;
                        break;

                    // Code-4 members need a group boundary, as codes 0 and 2 do, but they take a
                    // slot instead of a byte unit.
                    case 4:
                        if(pendingBits != 0)
                        {
                            break;
                        }
                        flag = true;
                        items.add(new Instruction(k1));
                        if(!packed)
                        {
                            items.add(members[position]);
                        }
                        slotCount++;
                        itemCount++;
                        break;
                }
                // Codes that have no case, such as 5 or 6, also arrive here with flag false. This
                // check, the closing of a full group and the limit test run after every member, so
                // encode stops on the member that first breaks a rule.
                if(!flag || pendingBits > 8)
                {
                    return false;
                }
                if(pendingBits == 8)
                {
                    byteCount++;
                    pendingBits = 0;
                }
                // For example, one slot followed by a second closed byte unit gives 2 + 1 = 3 > 2,
                // and encode fails on that member.
                if(byteCount + slotCount > limit)
                {
                    return false;
                }
            }

            instruction.setHandle(itemCount);
            // A trailing partial group, such as a lone 2-byte last member, still counts as one
            // byte unit.
            if(pendingBits > 0)
            {
                byteCount++;
                pendingBits = 0;
            }
            return true;
        }
    }

    /**
     * Lays out a reference's members behind two leading instructions. The first instruction's
     * handle becomes the element count when a large current array is split, and the second
     * instruction's handle is rewritten from the members' codes. Only the member identical to the
     * reference's current member is expanded.
     */
    private static final class ArrayLayout extends LayoutBase
    {
        /**
         * The reference's current member; matched against members with ==, and its value is the
         * entry placed right after the two leading instructions.
         */
        private Parameter array;

        public ArrayLayout(Reference reference, int i, boolean flag)
        {
            super(reference.getMembers(), 2, flag);
            array = reference.getCurrentMember();
        }


        /**
         * Maps each member to 2 (counted as a byte unit), 3 or 4 (counted as a slot), 5 (array) or
         * -1 (fail). Later members overwrite instruction1's handle, except that slot codes write
         * it only while byteCount is 0. For example, members with codes 2 then 4 give handle 2,
         * byteCount 1 and slotCount 0, which classify turns into 12 for a reference of up to 8
         * bytes.
         */
        public final boolean encode()
        {
            Instruction instruction = new Instruction(1);
            Instruction instruction1 = new Instruction(2);
            items.add(instruction);
            items.add(instruction1);
            if(!packed)
            {
                items.add(array);
            }
            for(int i = 0; i < members.length; i++)
            {
                Parameter parameter;
                int i1;
                if((parameter = members[i]) instanceof ArrayParameter)
                {
                    i1 = 5;
                } else
                {
                    int j;
                    switch(j = ParameterTypes.lookupType(parameter, ParameterEncoder2.typeCodes2))
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                        case -1:
                            i1 = 2;
                            break;

                        case 3:
                            i1 = j;
                            break;

                        case 4:
                            i1 = j;
                            break;

                        // Any code not listed, such as -2 for ByteRun, ends the layout with false.
                        default:
                            i1 = -1;
                            break;
                    }
                }
                int k = i1;
                if(i1 == -1)
                {
                    return false;
                }
                ArrayParameter arrayparameter;
                if(k == 3 || k == 4)
                {
                    if(byteCount == 0)
                    {
                        instruction1.setHandle(k);
                        slotCount++;
                    }
                } else
                if(k == 5)
                {
                    // Array members other than the current one are skipped without changing any
                    // count.
                    if(members[i] == array)
                    {
                        int j1 = ParameterTypes.lookupType((arrayparameter = (ArrayParameter) members[i]).getElement(0), ParameterEncoder2.typeCodes2);
                        int k1;
                        // Above 8 bytes the array is split: the first instruction's handle becomes
                        // the length, and when not packed, the whole-array entry is replaced by
                        // element 0 and each later element is appended behind Instruction(j1),
                        // where j1 is element 0's code.
                        if((k1 = members[i].getSize()) > 8)
                        {
                            int l1 = (arrayparameter = (ArrayParameter) members[i]).getLength();
                            instruction.setHandle(l1);
                            if(!packed)
                            {
                                items.remove(array);
                                items.add(arrayparameter.getElement(0));
                            }
                            for(int i2 = 1; i2 < l1; i2++)
                            {
                                items.add(new Instruction(j1));
                                if(!packed)
                                {
                                    items.add(arrayparameter.getElement(i2));
                                }
                            }

                        }
                        Class class1 = arrayparameter.getElementClass();
                        // Element classes are tested against bd first and NumericParameter second,
                        // so a class that matches both is counted as slots, and any other element
                        // class fails encode. A bd array adds one slot, only while byteCount is 0,
                        // plus another above 8 bytes. A NumericParameter array always rewrites
                        // instruction1 and adds one byte unit, or two above 8 bytes.
                        if((ParameterEncoder2.bdClass != null ? ParameterEncoder2.bdClass : (ParameterEncoder2.bdClass = loadClass("com.jniwrapper.bd"))).isAssignableFrom(class1))
                        {
                            if(byteCount == 0)
                            {
                                instruction1.setHandle(j1);
                                slotCount++;
                            }
                            if(k1 > 8)
                            {
                                slotCount++;
                            }
                        } else
                        if((ParameterEncoder2.csClass != null ? ParameterEncoder2.csClass : (ParameterEncoder2.csClass = loadClass("com.jniwrapper.NumericParameter"))).isAssignableFrom(class1))
                        {
                            instruction1.setHandle(j1);
                            byteCount++;
                            if(k1 > 8)
                            {
                                byteCount++;
                            }
                        } else
                        {
                            return false;
                        }
                    }
                } else
                {
                    instruction1.setHandle(k);
                    byteCount++;
                }
            }

            return true;
        }
    }

    /**
     * State shared by both layouts: items holds instructions and values in the order they are
     * emitted, byteCount and slotCount are the totals classify reads, limit is the ceiling
     * FieldLayout enforces, and packed suppresses value entries. Every construction in this class
     * passes false for packed.
     */
    private abstract static class LayoutBase
    {
        protected List items;
        protected int byteCount;
        protected int slotCount;
        protected Parameter members[];
        protected int limit;
        protected boolean packed;


        protected LayoutBase(Parameter aparameter[], int i, boolean flag)
        {
            items = new LinkedList();
            byteCount = 0;
            slotCount = 0;
            members = aparameter;
            limit = i;
            packed = flag;
        }


        /**
         * Returns the list itself, not a copy, so the entries encode added are what classify
         * indexes and what flatten copies.
         */
        public final List getItems()
        {
            return items;
        }


        public final int getByteCount()
        {
            return byteCount;
        }


        public final int getSlotCount()
        {
            return slotCount;
        }
    }
}
