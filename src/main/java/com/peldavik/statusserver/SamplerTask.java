/*
 * Timer job that refreshes each section of a StatusPage2 in list order. Any Throwable is logged
 * rather than thrown, because an escaping exception would cancel the java.util.Timer and stop
 * later samples.
 */
package com.peldavik.statusserver;

import com.peldavik.foundation.logging.Logging;

import java.util.TimerTask;

class SamplerTask extends TimerTask
{
    final StatusPage2 page;

    SamplerTask(StatusPage2 page)
    {
        this.page = page;
    }

    @Override
    public void run()
    {
        try {
            for (Object section : this.page.sections) {
                ((StatusSection) section).refresh();
            }
        } catch (Throwable t) {
            Logging.logError(Logging.LEVEL_ERROR, null, t);
        }
    }
}
