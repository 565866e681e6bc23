package app.im;

import D4.q_2;

import Q4.l_2;

import R4.m_2;

/**
 * Takes a string and does nothing beyond the l_2.f call on it.
 */
public final class IgnoreStringConsumer extends m_2 implements l_2 {
    public static final IgnoreStringConsumer INSTANCE = new IgnoreStringConsumer();

    public IgnoreStringConsumer() {
        super(1);
    }

    public final void invoke(String it) {
        R4.l_2.f(it, "it");
    }

    @Override
    public Object invoke(Object o) {
        invoke((String) o);
        return q_2.a;
    }
}
