package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

/**
 * Accounting organisations, their cost accounts and their storage organisations.
 * <p>
 * Reads {@code bos_org}: {@code id}, {@code fisaccounting} (true for an accounting organisation)
 * and {@code calorg} (for a storage organisation, the accounting organisation it is costed in;
 * the organisation service reads the same field). Reads {@code cal_bd_costaccount}: {@code id},
 * {@code number}, {@code calorg}, {@code enable} (a book with enable false or "0" is left out; a
 * book without the field counts as enabled) and {@code ismainaccount} (the main book of its
 * organisation comes first).
 */
public class OrgHelper {

    private static final String ORG = "bos_org";
    private static final String COST_ACCOUNT = "cal_bd_costaccount";
    /** The permission item the costing reports check an organisation against. */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";
    /**
     * View codes passed as they stand to the organisation service, from the accounting view to the
     * inventory view.
     */
    private static final String ACCOUNTING_VIEW = "10";
    private static final String INVENTORY_VIEW = "05";

    private OrgHelper() {
    }

    /**
     * The accounting organisation a user works in by default on a form: the user's organisation
     * when it is an accounting organisation, else the accounting organisation that organisation is
     * costed in; either only when the user may use it on the form. Null when there is none.
     */
    public static Long getCalOrgByUserOrg(Long userId, Long userOrgId, String entityNum) {
        // An id of 0 is treated like null, as no organisation.
        if (userOrgId == null || userOrgId == 0L) {
            return null;
        }
        DynamicObject org = QueryServiceHelper.queryOne(ORG, "id,fisaccounting,calorg",
            new QFilter("id", "=", userOrgId).toArray());
        if (org == null) {
            return null;
        }
        Long calOrgId = null;
        // An accounting organisation costs itself; otherwise its calorg is used, and a calorg of 0
        // means there is none.
        if (org.getBoolean("fisaccounting")) {
            calOrgId = userOrgId;
        } else if (org.getLong("calorg") != 0L) {
            calOrgId = org.getLong("calorg");
        }
        if (calOrgId == null) {
            return null;
        }
        List<Long> permOrgs = PermissionHelper.getUserPermOrgs(userId, entityNum, PERM_ITEM_VIEW);
        // A null permission list means every organisation is allowed, so the organisation is
        // returned without a check.
        return permOrgs == null || permOrgs.contains(calOrgId) ? calOrgId : null;
    }

    /**
     * The cost account an accounting organisation works in by default: its enabled main book, else
     * its enabled book with the lowest number. Null when the organisation has no enabled book.
     */
    public static DynamicObject getCostAccountByCalOrg(Long calOrgId) {
        if (calOrgId == null) {
            return null;
        }
        List<DynamicObject> books = enabledBooks(new QFilter("calorg", "=", calOrgId));
        // The books are sorted main books first, so index 0 is the main book whenever one is
        // enabled.
        return books.isEmpty() ? null : books.get(0);
    }

    /** The ids of the enabled cost accounts of the accounting organisations; a new set. */
    public static Set<Long> getCostAccountIdsByCalOrg(Set<Long> calOrgIds) {
        Set<Long> ids = new LinkedHashSet<>();
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return ids;
        }
        for (DynamicObject book : enabledBooks(new QFilter("calorg", "in", calOrgIds))) {
            ids.add(book.getLong("id"));
        }
        return ids;
    }

    /** The storage organisations costed in the accounting organisation; a new list. */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        List<Long> ids = new ArrayList<>();
        if (calOrgId == null) {
            return ids;
        }
        List<Long> orgs = OrgServiceHelper.getAllToOrg(ACCOUNTING_VIEW, INVENTORY_VIEW, calOrgId, 0L);
        // A null answer from the service gives an empty list.
        if (orgs != null) {
            ids.addAll(orgs);
        }
        return ids;
    }

    /** The enabled cost accounts passing the filter, main books first, then by number. */
    private static List<DynamicObject> enabledBooks(QFilter filter) {
        List<DynamicObject> books = new ArrayList<>();
        for (DynamicObject book : BusinessDataServiceHelper.load(COST_ACCOUNT, "id,number,calorg,enable,ismainaccount",
            filter.toArray())) {
            Object enable = book.get("enable");
            // A missing enable value counts as enabled; otherwise a book whose flag reads false is
            // left out.
            if (enable == null || book.getBoolean("enable")) {
                books.add(book);
            }
        }
        // Because false sorts before true, negating ismainaccount puts main books first. Number,
        // then id, keep the order fixed when numbers repeat.
        books.sort(Comparator.comparing((DynamicObject b) -> !b.getBoolean("ismainaccount"))
            .thenComparing(b -> b.getString("number"))
            .thenComparing(b -> b.getLong("id")));
        return books;
    }
}
