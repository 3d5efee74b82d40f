package com.peldavik.s3.auth;

/**
 * Task that updates the user data in {@link CachingUserStore}.
 */
class UpdateTask implements Runnable {

    final CachingUserStore owner;

    UpdateTask(CachingUserStore owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Runs on the scheduler thread; if an update is already in progress this run is skipped.
        owner.updateUsers();
    }
}
