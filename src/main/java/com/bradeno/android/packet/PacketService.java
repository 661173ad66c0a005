package com.bradeno.android.packet;

import com.bradeno.android.VorService;

/**
 * Core component tied to VorService; adds nothing to the core component.
 */
public final class PacketService extends com.valravio.core.component.CoreComponent {

    public PacketService(VorService service)
    {
        super(service);
    };
}
