/*
 * Extends the progress recorder so that an FstrimTask, attached at most once through setDecorator,
 * can adjust the progress builder after the base class fills it. Without a decorator, fillProgress
 * returns the base result unchanged.
 */
package com.peldavik.f.maintenance;

import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL;

/**
 * Implements the decorator pattern to allow the TaskProgressRecorder to be decorated.
 */
public class TaskProgressDecorator extends TaskProgressRecorder {
  private FstrimTask decorator;

  public TaskProgressDecorator(MAINTENANCEDATAMODEL.TaskProgress progress) {
    super(progress);
  }

  public void setDecorator(FstrimTask decorator) {
    assert decorator != null;
    assert this.decorator == null;
    this.decorator = decorator;
  }

  @Override
  public synchronized MAINTENANCEDATAMODEL.TaskProgress.Builder fillProgress() {
    if (decorator == null) {
      return super.fillProgress();
    } else {
      return decorator.decorate(super.fillProgress());
    }
  }
}
