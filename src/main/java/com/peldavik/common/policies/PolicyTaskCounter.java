package com.peldavik.common.policies;

/** The source of the tagging requests whose policies a {@link PolicyConsumer} forwards. */
interface PolicyTaskCounter {
}
