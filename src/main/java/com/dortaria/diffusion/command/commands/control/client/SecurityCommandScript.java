package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.types.serialisation.AbstractWrapper;

import net.jcip.annotations.Immutable;

/**
 * Server side command script wrapper.
 *
 */
@Immutable
public final class SecurityCommandScript
    extends AbstractWrapper<String> {

    /**
     * Constructor.
     *
     * @param script raw security command script.
     */
    public SecurityCommandScript(String script) {
        super(script);
    }

    /**
     * Script getter.
     *
     * @return the wrapped security command script.
     */
    public String getScript() {
        // Returns the string given to the constructor, which the serialiser writes unchanged.
        return getWrapped();
    }
}
