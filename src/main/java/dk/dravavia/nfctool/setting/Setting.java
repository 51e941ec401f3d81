/*
 * Holds one device setting: a metadata word packing flags, value length, control and type, plus
 * address, group, header, unit and a typed value with optional bounds and step. The type decoded
 * from metaData decides which boxed class value, min, max and stepSize hold and how they move
 * through an Android Parcel, so metaData must be set before any of those calls. interpretedValue
 * renders the value as text, widening unsigned types through Converter.
 */
package dk.dravavia.nfctool.setting;

import android.os.Parcel;
import android.os.Parcelable;

import dk.dravavia.nfctool.util.Converter;

public class Setting implements Parcelable {

    /**
     * Bit fields of metaData: bit 15 read-only, bit 14 visible, bits 8–13 value length (0–63),
     * bits 4–7 control, bits 0–3 type. For 0x4452: visible, not read-only, length 4, control 5
     * (NUMERIC_TEXT_INPUT), type 2 (UBYTE).
     */
    public static final short READ_ONLY_MASK = (short) 0x8000;
    public static final short VISIBILITY_MASK = (short) 0x4000;
    public static final short LENGTH_MASK = (short) 0x3F00;
    public static final short CONTROL_MASK = (short) 0x0F0;
    public static final short TYPE_MASK = (short) 0x00F;

    private short metaData;
    private short group;
    private String header;
    private Unit unit;

    private short address;
    /**
     * Boxed per type: String for STRING and IPv4, Boolean for BOOLEAN, Byte, Short, Integer or
     * Float for the numeric kinds; min, max and stepSize use the same class and stay null for
     * string and boolean types.
     */
    private Object value;
    private Object min;
    private Object max;
    private Object stepSize;

    public Setting() { }

    /**
     * Reads fields in exactly the order writeToParcel writes them; metaData is read before the
     * switch because getType decodes it. An unknown unit code leaves unit null.
     */
    public Setting(Parcel p) {
        this.address = (short)p.readInt();
        this.header = p.readString();
        this.metaData = (short)p.readInt();
        this.group = (short)p.readInt();
        this.unit = Unit.valueOf((short)p.readInt());

        switch(getType()) {
            case STRING:
            case IPv4:
                this.value = p.readString();
                break;
            case BOOLEAN:
                this.value = (p.readByte() != 0);
                break;
            case UBYTE:
            case BYTE:
                this.value = p.readByte();
                this.min = p.readByte();
                this.max = p.readByte();
                this.stepSize = p.readByte();
                break;
            case USHORT:
            case SHORT:
                // Shorts travel as ints in the Parcel and are narrowed back here.
                this.value = (short) p.readInt();
                this.min = (short) p.readInt();
                this.max = (short) p.readInt();
                this.stepSize = (short) p.readInt();
                break;
            case UINT:
            case INT:
                this.value = p.readInt();
                this.min = p.readInt();
                this.max = p.readInt();
                this.stepSize = p.readInt();
                break;
            case FLOAT:
                this.value = p.readFloat();
                this.min = p.readFloat();
                this.max = p.readFloat();
                this.stepSize = p.readFloat();
                break;
        }
    }

    /**
     * Android builds Setting instances from a Parcel through this static field, which delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<Setting> CREATOR
            = new Parcelable.Creator<Setting>() {

        public Setting createFromParcel(Parcel p) {
            return new Setting(p);
        }

        public Setting[] newArray(int size) {
            return new Setting[size];
        }
    };

    /**
     * Returns the value as a string.
     *
     * @return String value
     */
    public String interpretedValue() {
        // Unsigned types are kept in the signed class of the same width and widened here: UBYTE
        // (byte) 0xC8 is -56 but prints "200", and USHORT (short) -1 prints "65535". A value of
        // another boxed class throws ClassCastException.
        switch(getType()) {
            case STRING:
            case IPv4:
                return (String) this.getValue();
            case BOOLEAN:
                return String.valueOf(this.value);
            case UBYTE:
                return String.valueOf(Converter.byteAsShort(this.value));
            case BYTE:
                return String.valueOf((byte) this.value);
            case USHORT:
                return String.valueOf(Converter.shortAsInt(this.value));
            case SHORT:
                return String.valueOf((short) this.value);
            case UINT:
                return String.valueOf(Converter.intAsLong(this.value));
            case INT:
                return String.valueOf(this.value);
            case FLOAT:
                return String.valueOf((float) this.value);
            default:
                return "";
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the address alone, so settings with the same address but different value,
        // metadata or header are equal; null and non-Setting objects are not.
        return (o != null && o instanceof Setting && ((Setting) o).address == this.address);
    }

    /* Getters and setters */
    public short getAddress() { return address; }

    public void setAddress(short address) { this.address = address;  }

    public boolean isReadOnly() { return (metaData & READ_ONLY_MASK) == READ_ONLY_MASK; }

    public boolean isVisible() { return (metaData & VISIBILITY_MASK) == VISIBILITY_MASK; }

    public byte getValueLength() { return (byte)((metaData & LENGTH_MASK) >>> 8); }

    /**
     * The type nibble indexes Type.values(), so a nibble of 10 to 15 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Type getType() { return Type.values()[(byte)(metaData & TYPE_MASK)]; }

    /**
     * The control nibble indexes Control.values(); a nibble of 7 to 15 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Control getControl() { return Control.values()[(byte)((metaData & CONTROL_MASK) >>> 4)]; }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public short getMetaData() {
        return metaData;
    }

    public void setMetaData(short metaData) {
        this.metaData = metaData;
    }

    public short getGroup() {
        return group;
    }

    public void setGroup(short group) {
        this.group = group;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getMin() {
        return min;
    }

    public void setMin(Object min) {
        this.min = min;
    }

    public Object getMax() {
        return max;
    }

    public void setMax(Object max) {
        this.max = max;
    }

    public Object getStepSize() {
        return stepSize;
    }

    public void setStepSize(Object stepSize) {
        this.stepSize = stepSize;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel e, int flags) {
        // Order must mirror the Parcel constructor. unit must be non-null, and numeric types need
        // non-null min, max and stepSize of the class their type expects, since each is unboxed by
        // a cast.
        e.writeInt(this.address);
        e.writeString(this.header);
        e.writeInt(this.metaData);
        e.writeInt(this.group);
        e.writeInt(this.unit.getValue());

        switch(getType()) {
            case STRING:
            case IPv4:
                e.writeString((String) this.value);
                break;
            case BOOLEAN:
                // Stored as one byte, 1 for true and 0 for false; the reader treats any non-zero
                // byte as true.
                e.writeByte((byte) ((Boolean) this.value ? 0x01 : 0x00));
                break;
            case UBYTE:
            case BYTE:
                e.writeByte((byte)this.value);
                e.writeByte((byte)this.min);
                e.writeByte((byte)this.max);
                e.writeByte((byte)this.stepSize);
                break;
            case USHORT:
            case SHORT:
                e.writeInt((short)this.value);
                e.writeInt((short)this.min);
                e.writeInt((short)this.max);
                e.writeInt((short)this.stepSize);
                break;
            case UINT:
            case INT:
                e.writeInt((int)this.value);
                e.writeInt((int)this.min);
                e.writeInt((int)this.max);
                e.writeInt((int)this.stepSize);
                break;
            case FLOAT:
                e.writeFloat((float)this.value);
                e.writeFloat((float)this.min);
                e.writeFloat((float)this.max);
                e.writeFloat((float)this.stepSize);
                break;
        }
    }
}
