package com.valterio.djnofinasia.fulloffline;

import com.bumptech.glide.f_2;

/**
 * Overwrites the builder's g field on every call, replacing any earlier value.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2
{
    @Override
    public final void a(f_2 builder)
    {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
