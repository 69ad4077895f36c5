package com.jniwrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the structure of variable size data.
 *
 */
public class StructParameter extends Parameter implements ArrayLike, Marker2
{
    private Parameter[] members;
    /**
     * Layout list: runs of consecutive ByteRun members are replaced by one shared byte array,
     * while members keeps the originals. The offsets entries index this list, not members.
     */
    private List memberList = new ArrayList();
    private int size;
    private int alignment = 1;
    private int[] offsets;

    private short packing = PlatformContext.getDefaultStructureAlignment();

    /**
     * Creates StructParameter.
     * Members are not specified.
     */
    protected StructParameter()
    {
        super(VoidType.getInstance(), 0);
    }

    /**
     * Creates StructParameter with proper members.
     * This open constructor can be used as alternative of default protected constructor with call to
     * {@link #setMembers(com.jniwrapper.Parameter[])}.
     *
     * @see #setMembers(Parameter[])
     */
    public StructParameter(Parameter[] members)
    {
        this();
        setMembers(members);
    }

    /**
     * Assigns bytewise memory from the other object.
     *
     * @param source not <code>null</code> object,
     * exactly the same class(<code>this.getClass().equals(source.getClass())</code>).
     */
    public final void copyFrom(StructParameter source)
    {
        if (source == null)
        {
            throw new NullPointerException("Specified structure is null");
        }

        // Exact class match is required; a subclass or superclass instance is rejected.
        if (!getClass().equals(source.getClass()))
        {
            throw new IllegalArgumentException("Specified structure is not the same");
        }
        source.checkInitialized();

        // Copies bytewise through the source's serialized form, so member objects are not shared.
        read(Parameter.toBytes(source), 0);
    }


    /**
     * Allows to customize structure members and member alignment(packing).
     *
     * @param members members to pass
     * @param packing alignment(packing) to use for this structure
     * @see #write(Buffer2, int, boolean)
     * @see #read(Buffer2, int, boolean)
     */
    protected final void setMembers(Parameter[] members, short packing)
    {
        this.members = members;
        this.packing = packing;
        // Cleared so that calling this again replaces the layout instead of appending to it.
        memberList.clear();

        // merge consecutive bytefields
        for (int i = 0; i < members.length; i++)
        {
            Parameter member = members[i];
            if (member instanceof ByteRun)
            {
                List byteFields = new ArrayList();
                int bitsCouner = 0;
                int bytesCounter = 0;

                while (member instanceof ByteRun)
                {
                    ByteRun bf = (ByteRun)member;

                    int additionalBits = bf.getWidth();

                    // The running bit count becomes the field's bit offset: widths 3 and 5 get
                    // offsets 0 and 3.
                    bf.setBitOffset(bytesCounter);
                    bytesCounter += additionalBits;
                    bitsCouner += additionalBits;

                    byteFields.add(member);

                    // Bits rounded up to whole bytes: 12 bits give 2. The group continues until it
                    // fills exactly 4 bytes, reaches the last member, or the next member is not a
                    // ByteRun.
                    int bytes4 = bitsCouner / 8 + ((bitsCouner % 8 > 0) ? 1 : 0);
                    if (bytes4 != 4 && i != members.length - 1 && members[i + 1] instanceof ByteRun)
                    {
                        member = members[++i];
                    }
                    else
                    {
                        if(PlatformContext.isWindows())
                        {
                            // On Windows an odd byte count is padded by one: 3 becomes 4.
                            bytes4 += (bytes4 % 2);
                        }
                        // A group that ends the structure gets the same padding when it is shorter
                        // than 4 bytes.
                        if(bytes4 < 4 && i == members.length - 1)
                        {
                            bytes4 += (bytes4 % 2);
                        }

                        // All fields of the group share this array as storage, and the array alone
                        // takes their place in the layout. The index i has already advanced past
                        // the group.
                        ArrayParameter array = new ArrayParameter(UnsignedByte.class, bytes4);
                        for (int j = 0; j < byteFields.size(); j++)
                        {
                            ByteRun byteField = (ByteRun)byteFields.get(j);
                            byteField.setStorage(array);
                        }

                        member = array;
                        break;
                    }
                }
            }

            memberList.add(member);
        }

        // Offsets, size and alignment are recomputed after every change of members.
        layout();
    }

    /**
     * Allows to customize structure members.
     *
     * @param members members to pass
     * @see #write(Buffer2, int, boolean)
     * @see #read(Buffer2, int, boolean)
     */
    protected final void setMembers(Parameter[] members)
    {
        setMembers(members, PlatformContext.getDefaultStructureAlignment());
    }

    /**
     * Returns array pf parameters which represents data members of this structure in the current state.
     *
     * @return array of data members used in this structure
     */
    public final Parameter[] getMembers()
    {
        return members;
    }

    /**
     * Attaches buffer.
     */
    protected final void attach(Buffer2 buffer, int offset, boolean isBigEndian)
    {
        checkInitialized();

        super.attach(buffer, offset, isBigEndian);

        for (int i = 0; i < memberList.size(); i++)
        {
            Parameter member = (Parameter)memberList.get(i);
            // Each member overlays the structure's memory at its computed offset.
            member.attach(buffer, offset + offsets[i], isBigEndian);
        }
    }

    /**
     * Applies the visitor to each member.
     *
     * @param visitor instance of mapping
     * @param buffer buffer instance
     * @param offset offset of the structure in the buffer
     */
    protected final void accept(CodeVisitor visitor, Buffer2 buffer, int offset, boolean isBigEndian, boolean direction)
    {
        checkInitialized();

        for (int i = 0; i < memberList.size(); i++)
        {
            Parameter member = (Parameter)memberList.get(i);
            member.accept(visitor, buffer, offset + offsets[i], isBigEndian, direction);
        }
    }

    /**
     * Writes each member of this structure with {@link Parameter#write(Buffer2, int, boolean)}.
     */
    public final void write(Buffer2 buffer, int offset, boolean isBigEndian)
    {
        checkInitialized();

        for (int i = 0; i < memberList.size(); i++)
        {
            Parameter member = (Parameter)memberList.get(i);
            member.write(buffer, offset + offsets[i], isBigEndian);
        }
    }

    /**
     * Reads each member of this structure with {@link Parameter#read(Buffer2, int, boolean)}.
     */
    public final void read(Buffer2 buffer, int offset, boolean isBigEndian)
    {
        checkInitialized();

        for (int i = 0; i < memberList.size(); i++)
        {
            Parameter member = (Parameter)memberList.get(i);
            member.read(buffer, offset + offsets[i], isBigEndian);
        }
    }

    public final void writeIfNotOutput(Buffer2 buffer, int offset, boolean direction)
    {
        checkInitialized();

        byte[] bytes = Parameter.toBytes(this);
        // The whole structure, size bytes, is written regardless of direction.
        buffer.writeByteArray(offset, bytes, 0, size);
    }

    public final void readIfOutput(Buffer2 buffer, int offset, boolean direction)
    {
        checkInitialized();

        byte[] bytes = buffer.readByteArray(offset, size);
        read(bytes, 0);
    }

    /**
     * Throws {@link BaseRuntimeException} if the members have not been set.
     */
    private void checkInitialized()
    {
        // Members are null only when the protected constructor was used and setMembers was never
        // called.
        if (members == null)
        {
            throw new BaseRuntimeException(
                "The structure " + getClass().getName() + " has not been initialized.");
        }
    }

    /**
     * Alignment is the largest member data size, capped by packing. With no members, size is 0 and
     * offsets is left as it was.
     */
    private void layout()
    {
        alignment = 0;
        size = 0;

        int memberCount = memberList.size();
        if (memberCount == 0)
        {
            return;
        }

        for (int i = 0; i < memberCount; i++)
        {
            Parameter member = (Parameter)memberList.get(i);
            int memberAlignment = member.getDataSize();
            alignment = Math.max(alignment, memberAlignment);
        }
        alignment = Math.min(packing, alignment);

        offsets = new int[memberCount];
        // On 64-bit Linux and Mac, members larger than 4 bytes go on 8-byte boundaries once the
        // structure alignment is at least 4.
        boolean alignOnPreviousMember = (PlatformContext.isLinux() || PlatformContext.isMac()) && PlatformContext.is64Bit();
        boolean align64ByDefault = alignment >= 4 && alignOnPreviousMember;

        // On other non-Windows targets with an 8-byte alignment, member alignment is capped at 4.
        boolean truncateLongsToInts = alignment == 8 && !PlatformContext.isWindows() &&
                !align64ByDefault;

        for (int i = 0; i < memberCount; i++)
        {
            Parameter member = (Parameter)memberList.get(i);
            int usedAlignment = member.getDataSize();

            if (truncateLongsToInts)
            {
                usedAlignment = Math.min(usedAlignment, alignment);
                if (usedAlignment > 4)
                {
                    usedAlignment = 4;
                }
            }
            else
            {
                usedAlignment = Math.min(usedAlignment, alignment);
            }

            int memberSize = member.getSize();

            if (align64ByDefault && memberSize > 4 && size % 8 != 0)
            {
                // align on an 8-byte boundary
                offsets[i] = size + (8 - size % 8);
            }
            else
            {
                offsets[i] = alignUp(size, usedAlignment);
            }

            // A member that starts on a packing boundary and would share that unit with a next
            // member that does not fit takes the whole unit. With packing 8, a 4-byte member at 0
            // followed by an 8-byte member makes size 8.
            boolean b = (offsets[i] % packing) == 0;
            if (b && i + 1 < memberCount && memberSize < packing)
            {
                Parameter nextMember = (Parameter)memberList.get(i + 1);

                int nextMemberSize = nextMember.getSize();

                if (nextMember instanceof ArrayLike)
                {
                    // For array-like members, the size of one element is compared rather than the
                    // total.
                    nextMemberSize = ((ArrayLike)nextMember).getSize2();
                }

                if (memberSize + nextMemberSize > packing && (nextMember.getDataSize() <= 4 || !truncateLongsToInts))
                {
                    size = offsets[i] + packing;
                    continue;
                }
            }
            size = offsets[i] + memberSize;
        }
        // Final size is padded to the structure alignment, or to 8 in the 64-bit case: 13 with
        // alignment 4 gives 16.
        size = alignUp(size, align64ByDefault ? 8 : alignment);
    }

    /**
     * Alignment must be positive, since 0 throws ArithmeticException. alignUp(5, 4) is 8 and
     * alignUp(8, 4) stays 8.
     */
    private static int alignUp(int size, int alignment)
    {
        return ((size + alignment - 1) / alignment) * alignment;
    }


    final long getReturnFlags()
    {
        return 2;
    }

    final short getPacking()
    {
        return packing;
    }


    public final int getSize()
    {
        return size;
    }

    /**
     * Deep clones structure and all its members.
     */
    public Object clone()
    {
        // Builds the copy from cloned members with the same packing, then copies the bytes.
        StructParameter clone = new StructParameter();
        Parameter[] membs = new Parameter[members.length];
        for (int i = 0; i < membs.length; i++)
        {
            membs[i] = (Parameter)members[i].clone();
        }
        clone.setMembers(membs, packing);
        clone.read(Parameter.toBytes(this), 0);
        return clone;
    }

    public boolean equals(Object obj)
    {
        // Only instances of exactly the same class are compared member by member.
        if (obj instanceof StructParameter && getClass().equals(obj.getClass()))
        {
            checkInitialized();
            ((StructParameter)obj).checkInitialized();

            for (int i = 0; i < members.length; i++)
            {
                Parameter member = members[i];
                if (!member.equals(((StructParameter)obj).members[i]))
                {
                    return false;
                }
            }
            return true;
        }
        else
        {
            return super.equals(obj);
        }
    }

    /**
     * Size of the first member, taken recursively through array-like members; 0 when there are no
     * members.
     */
    public final int getSize2()
    {
        if (members.length == 0)
        {
            return 0;
        }
        Parameter member = members[0];
        if (member instanceof ArrayLike)
        {
            return ((ArrayLike)member).getSize2();
        }
        else
        {
            return member.getSize();
        }
    }

    /**
     * Gets the alignment used when an instance of this data type
     * is stored in memory.
     *
     */
    public final int getDataSize()
    {
        // The structure alignment, which an enclosing structure uses when it places this one.
        return alignment;
    }
}
