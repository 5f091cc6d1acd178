/*
 * Holds no state itself; each call reads DomainCache afresh, so a new sign-in is seen at once.
 * hasDomain is simply getDomain checked against null.
 */
package com.obteria.macyandlarry.business.domain;

import com.obteria.macyandlarry.UxinApplication;
import com.obteria.macyandlarry.entity.Domain;
import com.valrivel.register.cache.DomainCache;
import com.valrivel.register.entity.SelectArea;

/**
 * The domain of an area, when it is the one saved at the last sign-in (DomainCache); any other
 * area has to be fetched.
 */
public class AreaDomainCache {
    private static AreaDomainCache instance = new AreaDomainCache();

    public static AreaDomainCache getInstance() {
        return instance;
    }

    public boolean hasDomain(SelectArea area) {
        return getDomain(area) != null;
    }

    public Domain getDomain(SelectArea area) {
        Domain domain = DomainCache.getInstance().getDomain(UxinApplication.getContext());
        // Null is returned for a null area or area id, for no saved domain, for an area other than
        // the saved one, or for a domain whose hasNull is true.
        if (area == null || domain == null || area.getId() == null || !area.getId().equals(domain.getAreaId())
                || domain.hasNull()) {
            return null;
        }
        return domain;
    }
}
