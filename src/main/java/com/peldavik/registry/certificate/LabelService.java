/*
 * Serves label reads, writes and deletes by converting between wire labels and stored labels
 * through their serialized bytes and handing them to the label manager. A read picks a direct
 * lookup when both entity type and entity id are given, otherwise a predicate scan, then filters
 * the result by entity id and label name. Writes and deletes each run in their own label-store
 * transaction, committed with notification before the empty response is sent.
 */
package com.peldavik.registry.certificate;

import com.google.protobuf.InvalidProtocolBufferException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.LABELServiceSkeleton;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.LabelManager;
import com.peldavik.rpc.RpcContext;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * The registry's LABEL service over its label store. A label on the wire and a stored label are
 * the same fields under the same numbers.
 */
public class LabelService extends LABELServiceSkeleton {

    private final LabelManager labels;

    public LabelService(LabelManager labels) {
        this.labels = labels;
    }

    @Override
    @SneakyThrows(InvalidProtocolBufferException.class)
    public void getLabels(LABEL.GetLabelsRequest request, RpcContext ctx) throws ErrorResponseException {
        // Enums are mapped by number; an unknown number gives null from forNumber, the same as an
        // absent filter.
        StoredLabel.Namespace namespace = request.hasNamespace()
                ? StoredLabel.Namespace.forNumber(request.getNamespace().getNumber()) : null;
        StoredLabel.EntityType type = request.hasFilterEntityType()
                ? StoredLabel.EntityType.forNumber(request.getFilterEntityType().getNumber()) : null;
        // Only a type with an id allows the direct lookup; an id without a type falls back to the
        // scan and is filtered below.
        List<StoredLabel> found = type != null && request.hasFilterEntityId()
                ? labels.getLabels(namespace, type, request.getFilterEntityId())
                : labels.listByPredicate(LabelManager.entityPredicate(namespace, type, null, null));
        LABEL.GetLabelsResponse.Builder response = LABEL.GetLabelsResponse.newBuilder();
        for (StoredLabel label : found) {
            // The id check is repeated after the direct lookup too, and the name filter applies on
            // either path.
            if ((!request.hasFilterEntityId() || label.getEntityId().equals(request.getFilterEntityId()))
                    && (!request.hasLabelName() || label.getName().equals(request.getLabelName()))) {
                // Parsing stored bytes as a wire label keeps every field with a shared number;
                // SneakyThrows rethrows the checked parse error undeclared.
                response.addLabel(LABEL.Label.parseFrom(label.toByteString()));
            }
        }
        ctx.sendResponse(response.build(), null);
    }

    @Override
    public void setLabels(LABEL.SetLabelsRequest request, RpcContext ctx) {
        // If setting labels throws, commitAndNotify is skipped and no response is sent.
        try (DatabaseTransaction transaction = labels.beginTransaction()) {
            labels.setLabels(toStored(request.getLabelList()), transaction);
            transaction.commitAndNotify();
        }
        ctx.sendResponse(LABEL.SetLabelsResponse.getDefaultInstance(), null);
    }

    @Override
    public void deleteLabels(LABEL.DeleteLabelsRequest request, RpcContext ctx) {
        // A failed remove skips commitAndNotify and the response in the same way.
        try (DatabaseTransaction transaction = labels.beginTransaction()) {
            labels.removeLabels(toStored(request.getLabelList()), transaction);
            transaction.commitAndNotify();
        }
        ctx.sendResponse(LABEL.DeleteLabelsResponse.getDefaultInstance(), null);
    }

    @SneakyThrows(InvalidProtocolBufferException.class)
    private static List<StoredLabel> toStored(List<LABEL.Label> wireLabels) {
        List<StoredLabel> stored = new ArrayList<>(wireLabels.size());
        for (LABEL.Label label : wireLabels) {
            stored.add(StoredLabel.parseFrom(label.toByteString()));
        }
        return stored;
    }
}
