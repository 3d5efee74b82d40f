package com.peldavik.statusserver;

import java.util.Comparator;

/**
 * Orders the landing page's menu: the landing page first, then the modules by title.
 */
class StatusPageComparator implements Comparator<Object> {

    private final StatusPage2 landingPage;

    StatusPageComparator(StatusPage2 landingPage) {
        this.landingPage = landingPage;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // The identity check comes first, so the landing page compared with itself gives 0 and not
        // -1.
        if (o1 == o2) {
            return 0;
        } else if (o1 == landingPage) {
            return -1;
        } else if (o2 == landingPage) {
            return 1;
        }
        // Titles equal but for case compare as 0, so a sorted set keeps only one of them.
        return String.CASE_INSENSITIVE_ORDER.compare(((StatusPage) o1).getTitle(),
                ((StatusPage) o2).getTitle());
    }
}
