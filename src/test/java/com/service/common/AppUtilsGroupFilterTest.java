/*
 * Pins the SQL fragment and the bound arguments that AppUtils.GroupFilter produces for each kind
 * of group id.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AppUtilsGroupFilterTest {

    /**
     * Renders the WHERE text for alias "t", then the argument list in List.toString form, so one
     * string holds both.
     */
    private static String where(AppUtils.GroupFilter filter) {
        StringBuilder sql = new StringBuilder();
        filter.appendWhere(sql, "t");
        List<String> args = new ArrayList<>();
        filter.addArgs(args);
        return sql + " " + args;
    }

    @Test
    public void filterSqlAndArguments() {
        // Traced cases: -2 binds Disabled to 0, -3 binds it to 1, 0 adds an Is Null test, and 7
        // adds idGroup=? bound to 7.
        assertEquals(" AND t.Disabled=? [0]", where(new AppUtils.GroupFilter(-2L, "All")));
        assertEquals(" AND t.Disabled=? [1]", where(new AppUtils.GroupFilter(-3L, "Disabled")));
        assertEquals(" AND t.Disabled=? AND t.idGroup Is Null [0]", where(new AppUtils.GroupFilter(0L, "None")));
        assertEquals(" AND t.Disabled=? AND t.idGroup=? [0, 7]", where(new AppUtils.GroupFilter(7L, "Group")));
    }
}
