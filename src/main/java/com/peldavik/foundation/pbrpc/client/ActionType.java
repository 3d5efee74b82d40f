/*
 * The kinds of work queued for one connection on the client's selector thread.
 */
package com.peldavik.foundation.pbrpc.client;

enum ActionType
{
    CONNECT,
    RESET,
    WRITE;
}
