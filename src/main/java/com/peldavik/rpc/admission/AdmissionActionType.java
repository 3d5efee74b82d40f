/*
 * Kinds of AdmissionAction; each kind decides which field holds its argument.
 */
package com.peldavik.rpc.admission;

enum AdmissionActionType
{
  ADD_CONNECTION,
  CLOSE_CONNECTIONS_FOR_TARGET
}
