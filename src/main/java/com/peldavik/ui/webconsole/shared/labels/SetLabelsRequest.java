/*
 * Collects labels to write and labels to delete into one Serializable request, filled through the
 * nested Builder's add methods. Each list is created on its first add, so a list nothing was added
 * to stays null in the built request rather than empty.
 */
package com.peldavik.ui.webconsole.shared.labels;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class SetLabelsRequest implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static class Builder {
		private List<Label> labels;
		private List<Label> labelsToDelete;
		
		public Builder() {
			super();
		}
		
		/**
		 * Appends after any labels already added; passing null makes addAll throw
		 * NullPointerException after the list has been created.
		 */
		public Builder addAllLabels(List<Label> labels) {
			if (this.labels == null) {
				this.labels = Lists.newArrayList();
			}
			this.labels.addAll(labels);
			return this;
		}
		
		public Builder addLabel(Label label) {
			if (labels == null) {
				labels = Lists.newArrayList();
			}
			labels.add(label);
			return this;
		}
		
		public Builder addAllLabelsToDelete(List<Label> labelsToDelete) {
			if (this.labelsToDelete == null) {
				this.labelsToDelete = Lists.newArrayList();
			}
			this.labelsToDelete.addAll(labelsToDelete);
			return this;
		}
		
		public Builder addLabelToDelete(Label labelToDelete) {
			if (labelsToDelete == null) {
				labelsToDelete = Lists.newArrayList();
			}
			labelsToDelete.add(labelToDelete);
			return this;
		}
		
		public SetLabelsRequest build() {
			return new SetLabelsRequest(this);
		}
	}
	
	private List<Label> labels;
	private List<Label> labelsToDelete;

	@Deprecated
	public SetLabelsRequest() { super(); }
	
	/**
	 * Takes the builder's list objects without copying them, so further adds on the same builder
	 * also show in this request.
	 */
	public SetLabelsRequest(Builder builder) {
		labels = builder.labels;
		labelsToDelete = builder.labelsToDelete;
	}
	
	public List<Label> getLabels() {
		return labels;
	}
	
	public List<Label> getLabelsToDelete() {
		return labelsToDelete;
	}
}
