package com.jniwrapper;

/**
 * Holds one of several possible member types that share the same memory.
 * The size of the reference is the size of its largest member.
 *
 */
public class Reference extends Parameter implements ArrayLike, Marker2
{
    /**
     * Candidate types that all overlay the same bytes; size is the largest of their sizes.
     */
    private Parameter[] members;
    private int size;

    private Parameter currentMember = null;
    private boolean dirty = false;
    private boolean checkMembership = true;

    protected Reference()
    {
        super(VoidType.getInstance(), 0);
    }

    /**
     * Creates new Reference taking snapshot of <code>source</code> object.
     *
     * @param source reference to copy
     */
    private Reference(Reference source)
    {
        this();

        // clones members
        Parameter[] membs = new Parameter[source.members.length];
        // Stays -1 when the source has no current member, and then the copy has none selected
        // either.
        int index = -1;
        for (int i = 0; i < source.members.length; i++)
        {
            membs[i] = (Parameter)source.members[i].clone();
            if (source.currentMember == source.members[i])
            {
                index = i;
            }
        }
        // Gives the copy its own buffer sized to the largest cloned member, filled with the
        // source's bytes, so the copy does not write into the source's memory.
        setMembers(membs);
        getBuffer().writeByteArray(getOffset(), source.getBuffer().readByteArray(source.getOffset(), size));

        // sets the same current member
        if (index >= 0)
        {
            if (members == null || members.length == 0)
            {
                throw new IllegalStateException("Members are not defined, or member array is empty.");
            }
            // No cast, so selecting the member does not read from the new buffer.
            setCurrentMember(members[index], false);
        }
    }



    public Reference(Parameter[] members)
    {
        this();
        setMembers(members);
    }

    /**
     * Allows to set custom members(type) of the reference.
     *
     * @param members custom members of the reference
     */
    protected final void setMembers(Parameter[] members)
    {
        // The size is the largest member size: members of 4 and 8 bytes give 8, and an empty array
        // gives 0. A new zeroed buffer is attached at offset 0 each call, which also reattaches
        // any current member.
        this.members = members;
        size = 0;
        for (int i = 0; i < this.members.length; i++)
        {
            Parameter member = this.members[i];
            size = Math.max(size, member.getSize());
        }

        attach(BufferFactory.getInstance().createNativeBuffer(new byte[size]), 0, true);
    }

    /**
     * Returns members array which is a set of possible referenced types.
     *
     * @return members array
     * @see #setMembers(Parameter[])
     */
    public final Parameter[] getMembers()
    {
        return members;
    }

    /**
     * Attaches this reference and its current member to the buffer.
     *
     * @param buffer buffer to attach to
     * @param offset offset in the buffer
     */
    protected final void attach(Buffer2 buffer, int offset, boolean isBigEndian)
    {
        // The reference is attached first, then the current member at the same offset, so both see
        // the same bytes.
        super.attach(buffer, offset, isBigEndian);

        if (currentMember != null)
        {
            currentMember.attach(buffer, offset, isBigEndian);
        }
    }


    /**
     * Returns currently selected potiner type.
     *
     * @return currently selected potiner type.
     * @see #setCurrentMember(Parameter, boolean)
     */
    public final Parameter getCurrentMember()
    {
        return currentMember;
    }

    /**
     * Allows to select obne of possible pointered types.
     *
     * @param currentMember selected member type for this reference
     * @param performCast copy data from previously selected type to the new type
     */
    public final void setCurrentMember(Parameter currentMember, boolean performCast)
    {
        // Selecting the member that is already current does nothing: no reattach and no cast.
        if (this.currentMember != currentMember)
        {
            if (currentMember != null)
            {
                // Membership is checked by identity (==), not equals; a copy of a member is
                // rejected.
                if(checkMembership)
                {
                boolean memberFound = false;
                for (int i = 0; i < members.length; i++)
                {
                    if (currentMember == members[i])
                    {
                        memberFound = true;
                        break;
                    }
                }

                    if (!memberFound)
                    {
                        throw new IllegalStateException("Member are not defined.");
                    }
                }

                // Attaching to this reference's buffer and offset makes the new member overlay the
                // shared memory.
                currentMember.attach(getBuffer(), getOffset(), performCast);

                if (performCast)
                {
                    // With a cast, the new member reads the bytes the previous member left there,
                    // so it reinterprets that data.
                    currentMember.read(getBuffer(), getOffset(), dirty);
                }
            }

            // Null is allowed and deselects; read() then copies raw bytes instead.
            this.currentMember = currentMember;
        }
    }

    public Object clone()
    {
        return new Reference(this);
    }

    final long getReturnFlags()
    {
        return 2;
    }


    public final int getSize()
    {
        return size;
    }

    /**
     * Sets value of the current member type of this reference.
     * If no member is selected, tries to assign <tt>value</tt> raw data to the reference.
     *
     * @param buffer binary data to assign to the reference
     * @param offset offset in the <tt>value</tt> buffer
     * @see #setCurrentMember(Parameter, boolean)
     */
    public final void read(Buffer2 buffer, int offset, boolean dirty)
    {
        if (currentMember != null)
        {
            currentMember.read(buffer, offset, dirty);
        }        
        else
        {
            // With no member selected, exactly size raw bytes are copied into this reference's own
            // buffer.
            getBuffer().writeByteArray(getOffset(), buffer.readByteArray(offset, size));
        }

        this.dirty = dirty;
    }

    /**
     * Writes data from the current member type of this reference
     * to the <tt>buffer</tt>.
     *
     * @param buffer target buffer to write reference data to
     * @param offset offset in buffer
     * @see #setCurrentMember(Parameter, boolean)
     */
    public final void write(Buffer2 buffer, int offset, boolean isBigEndian)
    {
        dirty = isBigEndian;
        if (currentMember != null)
        {
            currentMember.write(buffer, offset, isBigEndian);
        }
    }

    public final void writeIfNotOutput(Buffer2 buffer, int offset, boolean direction)
    {
        // The whole reference, size bytes, is written regardless of direction.
        byte[] bytes = Parameter.toBytes(this);
        buffer.writeByteArray(offset, bytes, 0, size);
    }

    public final void readIfOutput(Buffer2 buffer, int offset, boolean direction)
    {
        byte[] bytes = buffer.readByteArray(offset, size);
        read(bytes, 0);
    }

    protected final void accept(CodeVisitor visitor, Buffer2 buffer, int index, boolean isBigEndian, boolean dirty)
    {
        this.dirty = dirty;
        if (currentMember != null)
        {
            currentMember.accept(visitor, buffer, index, isBigEndian, dirty);
        }
        else
        {
            super.accept(visitor, buffer, index, isBigEndian, dirty);
        }

        // After a reference visit, the own buffer is refreshed with size bytes taken from the
        // visited buffer.
        if (visitor instanceof ReferenceVisitor)
        {
            getBuffer().writeByteArray(getOffset(), buffer.readByteArray(index, size));
        }
    }

    public final int getDataSize()
    {
        // Alignment comes from the first member only; an empty member array throws
        // ArrayIndexOutOfBoundsException.
        return members[0].getDataSize();
    }

    /**
     * Returns size which represents the size of this referenced data type in the native memory.
     *
     * @return the size of referenced data in bytes
     */
    public final int getSize2()
    {
        return size;
    }
}
