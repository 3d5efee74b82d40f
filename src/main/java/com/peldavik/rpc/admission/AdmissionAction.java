/*
 * An immutable command that pairs an AdmissionActionType with the one argument that kind needs: a
 * ServerConnection to add, or a target name whose connections are to be closed. The field that a
 * kind does not use is null.
 */
package com.peldavik.rpc.admission;

class AdmissionAction
{
  final AdmissionActionType type;

  /** Required for type == ADD_CONNECTION */
  final ServerConnection queue;

  /** Required for type == CLOSE_CONNECTIONS_FOR_TARGET */
  final String targetName;

  private AdmissionAction(AdmissionActionType type, ServerConnection queue, String target)
  {
    this.type = type;
    this.queue = queue;
    this.targetName = target;
  }

  private static AdmissionAction addConnectionAction(ServerConnection queue)
  {
    return new AdmissionAction(AdmissionActionType.ADD_CONNECTION, queue, null);
  }

  private static AdmissionAction closeConnectionsAction(String target)
  {
    return new AdmissionAction(AdmissionActionType.CLOSE_CONNECTIONS_FOR_TARGET, null, target);
  }
}
