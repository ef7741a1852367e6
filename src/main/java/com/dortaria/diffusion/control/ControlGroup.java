package com.dortaria.diffusion.control;

import net.jcip.annotations.Immutable;

/**
 * A named group used when registering control services with the server.
 */
@Immutable
public final class ControlGroup {

    /**
     * The default control group.
     */
    public static final ControlGroup DEFAULT = new ControlGroup("default");

    private final String name;

    /**
     * Constructor.
     *
     * @param name the group name
     */
    public ControlGroup(String name) {
        this.name = name;
    }

    /**
     * @return the group name
     */
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hash and equality depend on the name alone, so groups with the same name are
        // interchangeable. A null name makes hashCode and equals throw.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return name.equals(((ControlGroup) o).name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
