// EDT stand-in (stubs/edt-bm): not part of 1C:EDT; stands in for its BM services so the plug-in runs outside the IDE.
package com._1c.g5.v8.dt.metadata.mdclass;

/**
 * EDT stand-in (stubs/edt-bm): something known by its name, such as a model class, a feature or
 * an enumeration literal.
 */
public final class NamedElement {

    private final String name;

    public NamedElement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
