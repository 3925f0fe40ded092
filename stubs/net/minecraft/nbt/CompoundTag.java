// Stand-in for Minecraft's CompoundTag: a keyed map where missing keys read as 0, false, "" or a new empty tag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    private Number number(String key) {
        return values.get(key) instanceof Number number ? number : 0;
    }

    public boolean m_128441_(String key) {
        return values.containsKey(key);
    }

    public Set<String> m_128431_() {
        return values.keySet();
    }

    public void m_128473_(String key) {
        values.remove(key);
    }

    public double m_128459_(String key) {
        return number(key).doubleValue();
    }

    public int m_128451_(String key) {
        return number(key).intValue();
    }

    public long m_128454_(String key) {
        return number(key).longValue();
    }

    public boolean m_128471_(String key) {
        return number(key).byteValue() != 0;
    }

    public String m_128461_(String key) {
        return values.get(key) instanceof String string ? string : "";
    }

    /** A missing sub-tag reads as a new empty tag that is not put into this one. */
    public CompoundTag m_128469_(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public void m_128347_(String key, double value) {
        values.put(key, value);
    }

    public void m_128405_(String key, int value) {
        values.put(key, value);
    }

    public void m_128356_(String key, long value) {
        values.put(key, value);
    }

    public void m_128379_(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void m_128359_(String key, String value) {
        values.put(key, value);
    }

    public void m_128365_(String key, CompoundTag value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        // Prints Java's map text, not the SNBT text the real tag prints.
        return values.toString();
    }
}
