/*
 * Represents a pointer to a target Parameter. On write it ensures a native block sized to the
 * target exists, writes that block's address and runs ArgumentEncoder over the target with the
 * block as buffer. On read it takes the address from the buffer, wraps that memory and runs
 * ReferenceVisitor over the target. While detached (a copy, or a null target) it writes address 0
 * and skips both visitors. RawPointer holds a bare address, and ReleasingPointer changes when
 * target content is encoded.
 */
package com.jniwrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallbackWriter extends Parameter implements TypeMarker
{
	private static final Logger logger = LoggerFactory.getLogger(CallbackWriter.class);

    /**
     * Pointer width of the platform; getSize returns it whatever the target's size.
     */
    public static final int SIZE = PlatformContext.getPointerLength();

    private static final CodeVisitor assignVisitor = new ArgumentEncoder();
    private static final CodeVisitor releaseVisitor = new ReferenceVisitor();

    /**
     * While set, currentAddress reports 0 and neither applyAssign nor applyRelease touches the
     * target.
     */
    private boolean detached;

    private Parameter target;
    private IntegralValue handle;    // Handle to the target (of size equals to the target's size)

    /**
     * Set by read when targetClass is present; getTarget then runs the deferred release once and
     * clears the flag.
     */
    private boolean pending = false;

    /**
     * Instantiated through its no-argument constructor by readAddress when a non-zero address
     * arrives and no target exists.
     */
    private Class targetClass = null;

    public CallbackWriter(Parameter target)
    {
        this(target, false);
    }

    public CallbackWriter(Parameter target, boolean copy)
    {
        super(VoidType.getInstance(), 0);
        setTarget(target, copy);

    }

    private CallbackWriter(CallbackWriter other)
    {
        // A detached source yields a copy with a null, detached target. Otherwise the copy shares
        // the same target object and, with no handle yet, allocates its own block on its first
        // write.
        this(other.detached ? null : other.target, other.detached);
        this.targetClass = other.targetClass;
    }

    public final Parameter getTarget()
    {
        if (pending) {
            applyRelease(false);
            pending = false;
        }

        return target;
    }

    private void setTarget(Parameter p, boolean copy)
    {
        // Passing the current target again only recomputes detached.
        if (target != p)
        {
            // When a same-sized block is held, the outgoing target's data is written to a fresh
            // block and the target is attached there, so the held block can serve the new target.
            // Otherwise the block is dropped and writeAddress allocates one later.
            if (handle!=null && target!=null && p!=null && target.getSize() == p.getSize()) {
                // Already has valid handle, just transfer the data
                IntegralValue newh = BufferFactory.getInstance().createPointerFromInt(target.getSize());
                target.write(newh, 0, false);
                target.attach(newh, 0, true);
            } else {
                handle = null;
            }

            target = p;
        }
        
        this.detached = copy || (p == null);
    }

    public final int getSize()
    {
        return SIZE;
    }

    /**
     * Only the Buffer2 forms are supported; both byte-array forms throw.
     */
    public final void write(byte[] b, int offset)
    {
        throw new UnsupportedOperationException();
    }

    public final void read(byte[] b, int offset)
    {
        throw new UnsupportedOperationException();
    }

    public Object clone()
    {
        return new CallbackWriter(this);
    }

    long currentAddress()
    {
        return detached ? 0 : (handle == null ? 0 : handle.longValue());
    }

    public void write(Buffer2 b, int offset, boolean assignExpression)
    {
        // The address must be written first, because applyAssign uses the handle that writeAddress
        // creates.
        writeAddress(b, offset);
        applyAssign(assignExpression);
    }

    protected final void writeAddress(Buffer2 b, int offset)
    {
        if (!detached)
        {
            int len = target.getSize();

            if (handle == null)
            {
            	handle = BufferFactory.getInstance().createPointerFromInt(len);
            }
            else
            {
                // intValue is the block size in bytes. For example, an 8-byte block with a 16-byte
                // target is resized to 16, while a target reporting size 0 keeps the existing
                // block.
                if (handle.intValue() != len && len != 0)
                {
                    handle.resize(len);
                }
            }
        }

        // Runs even when detached, in which case the pointer written is 0.
        b.writePointer(offset, currentAddress());
    }

    public final void read(Buffer2 b, int offset, boolean assignExpression)
    {
        readAddress(b, offset);
        if (targetClass != null) {
        	pending = true;
        } else {
        	applyRelease(assignExpression);
        }
    }

    protected final void readAddress(Buffer2 buffer, int offset)
    {
        long address = buffer.readPointer(offset);
        // A null pointer only sets detached; the old handle stays, but currentAddress now reports
        // 0.
        if (address == 0) {
        	detached = true;
        } else if (address != currentAddress()) {
        	
        	if (target == null && targetClass != null) {
                try {
                    Parameter t = (Parameter)targetClass.newInstance();
                    setTarget(t, false);
                } catch (InstantiationException e) {
                	logger.error("", e);
                } catch (IllegalAccessException e) {
                	logger.error("", e);
                }
            }

        	if (target == null) 
            {
                throw new IllegalStateException("Referenced object is not assigned.");
            }
            
            int len = target.getSize();
            detached = false;
            // Wraps the foreign memory at that address, using the target's size, instead of
            // allocating.
            handle = BufferFactory.getInstance().createPointer(address, len);
        } 
    }

    public void writeIfNotOutput(Buffer2 b, int offset, boolean assignExpression)
    {
        // With assignExpression the pointer slot is not rewritten; only the target content is
        // encoded into the block already held.
        if (!assignExpression) {
            super.writeIfNotOutput(b, offset, assignExpression);
        } else {
            applyAssign(assignExpression);
        }
    }

    public void readIfOutput(Buffer2 b, int offset, boolean assignExpression)
    {
        // Without assignExpression no address is read back; the target is released against the
        // current block.
        if (!assignExpression) {
            applyRelease(assignExpression);
        } else {
            read(b, offset, assignExpression);
        }
    }

    protected final void accept(CodeVisitor visitor, Buffer2 b, int offset, boolean wrappedCall, boolean assignExpression)
    {
        // Visitors reach this object through visitEncoder rather than visitArgument, which is how
        // ReferenceVisitor ends up calling read.
        visitor.visitEncoder(this, b, offset, assignExpression);
    }

    protected final void applyAssign(boolean assignExpression)
    {
        // Not being detached implies a target exists; the handle set by writeAddress or
        // readAddress serves as its buffer at offset 0.
        if (!detached)
        {
        	target.accept(assignVisitor, handle, 0, false, assignExpression);
        }
    }

    static boolean matchesLocation(Parameter p, Buffer2 b, int offset)
    {
        return (b == p.getBuffer() && offset == p.getOffset());
    }

    /**
     * A parameter already placed at this location has nothing to write; it stays where it is.
     */
    static boolean tryWrite(Parameter p, Buffer2 b, int offset)
    {
        return matchesLocation(p, b, offset);
    }

    protected final void applyRelease(boolean assignExpression)
    {
        if (!detached)
        {
            target.accept(releaseVisitor, handle, 0, true, assignExpression);
        }
    }

    public boolean equals(Object o)
    {
        if (o != null && o instanceof CallbackWriter) {
        	CallbackWriter that = (CallbackWriter) o;

            // Two writers without blocks are equal only when they share the target object.
            // Otherwise current addresses decide, so two detached writers compare equal at 0.
            if ((handle == null && that.handle == null))
            {
                return target == that.target;
            }
            long other = that.currentAddress();
            return currentAddress() == other;
        }
        return false;
    }

	// Emulates C pointers
    public static class RawPointer extends Parameter implements TypeMarker, com.jniwrapper.HandleHolder
    {
        public RawPointer()
        {
            this(0l);
        }

        public RawPointer(long address)
        {
            // Backed by a MarshalContext, a one-slot pointer buffer, at offset 0, which setHandle
            // and getHandle use.
            super(new MarshalContext(), 0);
            setHandle(address);
        }

        private RawPointer(RawPointer other)
        {
            this(other.getHandle());
        }

        public final int getSize()
        {
            return CallbackWriter.SIZE;
        }

        public final void write(Buffer2 b, int offset, boolean assignExpression)
        {
            b.writePointer(offset, getHandle());
        }

        public final void read(Buffer2 b, int offset, boolean assignExpression)
        {
            setHandle(b.readPointer(offset));
        }

        public Object clone()
        {
            return new RawPointer(this);
        }

        public final void setHandle(long address)
        {
            getBuffer().writePointer(getOffset(), address);
        }

        public final long getHandle()
        {
            return getBuffer().readPointer(getOffset());
        }

        public final boolean isNull()
        {
            return getHandle() == 0;
        }

        public boolean equals(Object o)
        {
            if (!(o instanceof RawPointer))
            {
                return false;
            }

            return getHandle() == ((RawPointer) o).getHandle();
        }

        public int hashCode()
        {
            // Keeps the low 32 bits of the address.
            return (int) getHandle();
        }

        public String toString()
        {
            // For example, address 255 prints as (void*)0xff.
            return "(void*)0x" + Long.toHexString(getHandle());
        }
    }

    public final static class ReleasingPointer extends CallbackWriter
    {
    	private ReleasingPointer(CallbackWriter source)
        {
            super(source);
        }

        public final Object clone()
        {
            return new ReleasingPointer(this);
        }

        public final void write(Buffer2 b, int offset, boolean assignExpression)
        {
            // Without assignExpression only the address is written, and the target content is not
            // encoded.
            if (assignExpression)
            {
                super.write(b, offset, assignExpression);
            }
            else
            {
                writeAddress(b, offset);
            }
        }

        public final void writeIfNotOutput(Buffer2 b, int offset, boolean assignExpression)
        {
            if (!assignExpression)
            {
                writeAddress(b, offset);
            }
            else
            {
                applyAssign(assignExpression);
            }
        }

        public final void readIfOutput(Buffer2 b, int offset, boolean assignExpression)
        {
            if (!assignExpression) 
            {
                applyRelease(assignExpression);
            } 
            else 
            {
                // getTarget first runs any deferred release; the target is then attached to a new
                // block from createPointerFromInt of its own size.
                readAddress(b, offset);

                Parameter t = getTarget();
                t.attach(BufferFactory.getInstance().createPointerFromInt(t.getSize()), 0, false);
            }
        }
    }
}
