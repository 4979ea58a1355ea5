/*
 * Builds SQL fragments as strings from request-scoped grid state. filter turns the filter model
 * stored under YVANUI_FILTER into a condition on one column, and sort turns the sort model stored
 * under YVANUI_SORT into an order by clause. phraseRaw turns a space-separated search phrase into
 * AND-ed groups of OR-ed column tests. String values are spliced in after replaceParam, or
 * replaceParamLike for like patterns, whose escaping depends on Dao.getDbType; numbers are
 * appended as ints and sort columns must pass a character check. Each builder returns an empty
 * string when there is nothing to apply.
 */
package com.torrorex;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.torrorex.groovy.jdbc.Dao;
import com.torrorex.platform.mvc.HttpUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class Sql
{

    private static final Logger log = LoggerFactory.getLogger(Sql.class);

    /**
     * Request attribute names for the two models; filter expects a map keyed by field under the
     * first, and sort expects a list of maps with colId and sort keys under the second.
     */
    public static final String YVANUI_FILTER = "__YV_FILTER__";
    public static final String YVANUI_SORT = "__YV_SORT__";

    /**
     * Spring's currentRequestAttributes throws IllegalStateException when no request is bound to
     * the thread, so filter and sort only work on a request thread, unlike getPhraseWord, which
     * tolerates a missing request.
     */
    static HttpServletRequest currentRequest()
    {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    /**
     * Returns sql followed by a condition for the filter-model entry keyed by field, read by key
     * path such as field then filterType. It returns an empty string when the model is missing or
     * empty, there is no filterType, a required value is empty, or a type is unknown (unknown
     * types are logged). No leading AND is added, so sql is the column expression the condition
     * tests.
     */
    public static String filter(String sql, String field)
    {
        HttpServletRequest req = Sql.currentRequest();
        @SuppressWarnings("unchecked")
        Map<String, Object> filterModel = (Map<String, Object>) req.getAttribute(YVANUI_FILTER);

        if (filterModel != null && filterModel.keySet().size() > 0)
        {
            JsonWapper jwFilter = new JsonWapper(filterModel);
            // The database type decides both the escaping done by replaceParam and whether like
            // clauses get an explicit ESCAPE.
            String dbType = Dao.getDbType();
            String filterType = jwFilter.asStr(new String[]{field, "filterType"});

            if (Strings.isNullOrEmpty(filterType))
                return "";

            switch (filterType)
            {
                case "text": {
                    String filter = jwFilter.asStr(new String[]{field, "filter"});
                    if (Strings.isNullOrEmpty(filter))
                        return "";
                    String type = jwFilter.asStr(new String[]{field, "type"});
                    // startsWith and contains use replaceParamLike so %, _ and backslash match
                    // literally. For example, contains with a_b on oracle gives like
                    // '%a\_b%'ESCAPE '\', while other types get no ESCAPE clause. equals uses
                    // plain replaceParam.
                    switch (type)
                    {
                        case "startsWith":
                            if ("oracle".equalsIgnoreCase(dbType))
                                return sql + " like '" + replaceParamLike(dbType, filter) + "%'ESCAPE '\\'";
                            else
                                return sql + " like '" + replaceParamLike(dbType, filter) + "%'";
                        case "contains":
                            if ("oracle".equalsIgnoreCase(dbType))
                                return sql + " like '%" + replaceParamLike(dbType, filter) + "%'ESCAPE '\\'";
                            else
                                return sql + " like '%" + replaceParamLike(dbType, filter) + "%'";
                        case "equals":
                            return sql + " = '" + replaceParam(dbType, filter) + "'";
                        default:
                            log.error("错误的过滤格式 text." + type);
                            return "";
                    }
                }
                case "number": {
                    // Presence is checked rather than emptiness because 0 is a valid bound; the
                    // value is appended as the int from asInt, never as raw text.
                    if (!jwFilter.contains(new String[]{field, "filter"}))
                        return "";
                    int filter = jwFilter.asInt(new String[]{field, "filter"});
                    String type = jwFilter.asStr(new String[]{field, "type"});
                    int filterTo, min, max;
                    switch (type)
                    {
                        case "equals":
                            return sql + " = " + filter;
                        case "notEqual":
                            return sql + " != " + filter;
                        case "lessThan":
                            return sql + " < " + filter;
                        case "lessThanOrEqual":
                            return sql + " <= " + filter;
                        case "greaterThan":
                            return sql + " > " + filter;
                        case "greaterThanOrEqual":
                            return sql + " >= " + filter;
                        case "inRange":
                            filterTo = jwFilter.asInt(new String[]{field, "filterTo"});
                            // Orders the bounds so BETWEEN gets the smaller first: filter 10 and
                            // filterTo 3 give BETWEEN 3 AND 10.
                            min = filterTo > filter ? filter : filterTo;
                            max = (filterTo > filter) ? filterTo : filter;
                            return sql + " BETWEEN " + min + " AND " + max;
                        default:
                            log.error("错误的过滤格式 number." + type);
                            return "";
                    }
                }
                case "date": {
                    String type = jwFilter.asStr(new String[]{field, "type"});
                    String dateTo = jwFilter.asStr(new String[]{field, "dateTo"});
                    String dateFrom = jwFilter.asStr(new String[]{field, "dateFrom"});
                    // Both ends are required, since inRange is the only date type handled; a
                    // missing end drops the condition.
                    if (Strings.isNullOrEmpty(dateTo) || Strings.isNullOrEmpty(dateFrom))
                        return "";

                    switch (type)
                    {
                        case "inRange": {
                            if ("oracle".equalsIgnoreCase(dbType))
                            {
                                // Ends are ordered by string comparison, which follows date order
                                // for the zero-padded yyyy-mm-dd form the to_date mask expects.
                                // Equal ends give the same day twice. The bounds are widened to
                                // 00:00:00 and 23:59:59 so the whole last day is included.
                                int cp = dateTo.compareTo(dateFrom);
                                String min = cp > 0 ? dateFrom : dateTo;
                                String max = cp > 0 ? dateTo : dateFrom;
                                return sql + " BETWEEN to_date('"
                                        + Sql.replaceParam(dbType, min) + " 00:00:00','yyyy-mm-dd HH24:MI:SS')"
                                        + " AND to_date('"
                                        + Sql.replaceParam(dbType, max) + " 23:59:59','yyyy-mm-dd HH24:MI:SS')";
                            }
                            else
                            {
                                int cp = dateTo.compareTo(dateFrom);
                                String min = cp > 0 ? dateFrom : dateTo;
                                String max = cp > 0 ? dateTo : dateFrom;
                                // Other databases compare against string literals: the lower bound
                                // is left as given and only the upper bound gets 23:59:59
                                // appended.
                                return sql + " BETWEEN '" + Sql.replaceParam(dbType, min)
                                        + "' AND '" + Sql.replaceParam(dbType, max) + " 23:59:59'";
                            }
                        }
                        default:
                            log.error("错误的过滤格式 date." + type);
                            return "";
                    }
                }
                case "set": {
                    // Expects a list of maps. Each id comes from the id key, empty ids are
                    // dropped, and duplicates collapse in a HashSet, so the in-list order is
                    // unspecified. Ids a and b give sql in ('a','b'); a list with no usable id
                    // yields no condition.
                    Object filterRaw = jwFilter.get(new String[]{field, "filter"});
                    if (filterRaw instanceof List)
                    {
                        @SuppressWarnings("unchecked")
                        List<Map<String, Object>> filter = (List<Map<String, Object>>) filterRaw;
                        Set<String> ids = Sets.newHashSet();
                        for (Map<String, Object> item : filter)
                        {
                            String id = Conv.NS(item.get("id"));
                            if (!Strings.isNullOrEmpty(id))
                                ids.add(id);
                        }
                        String sp = "";
                        StringBuilder sb = new StringBuilder();
                        for (String id : ids)
                        {
                            sb.append(sp).append("'").append(Sql.replaceParam(dbType, id)).append("'");
                            sp = ",";
                        }
                        if (ids.isEmpty())
                            return "";
                        return sql + " in (" + sb.toString() + ")";
                    }
                    else
                    {
                        log.error("错误的过滤格式 set." + Conv.NS(jwFilter.get(new String[]{field, "filter"})));
                        return "";
                    }
                }
                default: {
                    log.error("错误的过滤格式 " + filterModel.toString());
                    return "";
                }
            }
        }
        else
        {
            return "";
        }
    }

    /**
     * Joins colId and direction pairs with commas, prefixed by order by when addKeyword is set:
     * entries a.name/desc and id/asc give ' order by a.name desc,id asc'. If any entry fails its
     * check, the result is an empty string, not defaultValue. defaultValue is used only when the
     * model is null or empty, and it is appended as given.
     */
    public static String sort(boolean addKeyword, String defaultValue)
    {
        HttpServletRequest req = Sql.currentRequest();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> orderByModel = (List<Map<String, Object>>) req.getAttribute(YVANUI_SORT);

        if (orderByModel != null && orderByModel.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            if (addKeyword)
                sb.append(" order by ");
            String sp = "";
            for (Map<String, Object> item : orderByModel)
            {
                String colId = Conv.NS(item.get("colId"));
                String direction = Conv.NS(item.get("sort"));
                // An empty direction passes and leaves the column followed by one space, so SQL's
                // default ascending order applies.
                if (!isSortColumn(colId) || !isSortDirection(direction))
                {
                    log.error("orderBy 发现SQL注入:" + colId + " " + direction);
                    return "";
                }
                sb.append(sp).append(colId).append(" ").append(direction);
                sp = ",";
            }

            // Last guard: the whole clause is dropped if a single quote appears anywhere in it.
            if (sb.indexOf("'") >= 0)
            {
                log.error("orderBy 发现SQL注入:" + sb.toString());
                return "";
            }

            return sb.toString();
        }
        else
        {
            if (Strings.isNullOrEmpty(defaultValue))
                return "";
            else
            {
                if (addKeyword)
                    return " order by " + defaultValue;
                else
                    return defaultValue;
            }
        }
    }

    /**
     * Accepts only non-empty names made of letters, digits, underscore, dot and dollar, so t.col
     * passes but spaces, commas, parentheses and quotes do not. isLetterOrDigit also admits
     * non-ASCII letters.
     */
    private static boolean isSortColumn(String colId)
    {
        if (Strings.isNullOrEmpty(colId))
            return false;
        for (int i = 0; i < colId.length(); i++)
        {
            char c = colId.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '$')
                return false;
        }
        return true;
    }

    /**
     * Accepts an empty direction or asc/desc in any case.
     */
    private static boolean isSortDirection(String direction)
    {
        return Strings.isNullOrEmpty(direction)
                || "asc".equalsIgnoreCase(direction)
                || "desc".equalsIgnoreCase(direction);
    }

    /**
     * Both shorthand overloads always add order by; sort() yields an empty string when no sort
     * model is present.
     */
    public static String sort(String defaultValue)
    {
        return sort(true, defaultValue);
    }

    public static String sort()
    {
        return sort(true, "");
    }

    /**
     * Escapes a value for use inside single quotes; null or empty gives an empty string. oracle
     * and postgresql only double quotes, so O'Brien becomes O''Brien, while other types use
     * backslash escapes and give O\'Brien. The backslash is replaced first so the backslashes
     * added later are not doubled.
     */
    public static String replaceParam(String dbType, String value)
    {
        if (Strings.isNullOrEmpty(value))
            return "";

        if ("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType))
            return value.replace("'", "''");
        else
            return value
                    .replace("\\", "\\\\")
                    .replace("\0", "\\0")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("'", "\\'");
    }

    /**
     * Escapes like wildcards, then applies replaceParam. The backslash is doubled before _ and %
     * are prefixed, so an existing backslash cannot pair with a new one. On oracle a_b becomes
     * a\_b, and backslash-escaping types double it again to a\\_b. value must not be null, since
     * replace runs before replaceParam's null check.
     */
    public static String replaceParamLike(String dbType, String value)
    {
        return replaceParam(dbType, value
                .replace("\\", "\\\\")
                .replace("_", "\\_")
                .replace("%", "\\%"));
    }

    /**
     * 短语查询,支持将LIKE从字段中经过语义识别出来
     */

    public static final ThreadLocal<String> PHRASE_SLOT = new ThreadLocal<>();

    /**
     * Prefers a non-empty PHRASE_SLOT value for the current thread, then the phrase request
     * attribute, else an empty string when no request is available. A value set on a pooled thread
     * stays visible there until it is replaced or removed.
     */
    public static String getPhraseWord()
    {
        String word = PHRASE_SLOT.get();
        if (!Strings.isNullOrEmpty(word))
            return word;

        HttpServletRequest request = HttpUtils.currentRequest();
        if (request != null)
            return Conv.asString(request.getAttribute("phrase"));
        else
            return "";
    }

    /**
     * Parsed field option: name is the text before the first space and qualifier is the next word
     * upper-cased. isLike is true only when that word is LIKE, and an option without a space keeps
     * a null qualifier.
     */
    public static class PhraseField
    {
        public String name;
        public String qualifier;
        public boolean isLike;
    }

    /**
     * Fixed-arity forms for one to ten fields, each forwarding its arguments to phraseRaw in
     * order.
     */
    public static String phrase(String field)
    {
        return phraseRaw(field);
    }

    public static String phrase(String field, String field2)
    {
        return phraseRaw(field, field2);
    }

    public static String phrase(String field, String field2, String field3)
    {
        return phraseRaw(field, field2, field3);
    }

    public static String phrase(String field, String field2, String field3, String field4)
    {
        return phraseRaw(field, field2, field3, field4);
    }

    public static String phrase(String field, String field2, String field3, String field4, String field5)
    {
        return phraseRaw(field, field2, field3, field4, field5);
    }

    public static String phrase(String field, String field2, String field3, String field4, String field5, String field6)
    {
        return phraseRaw(field, field2, field3, field4, field5, field6);
    }

    public static String phrase(String field, String field2, String field3, String field4, String field5, String field6, String field7)
    {
        return phraseRaw(field, field2, field3, field4, field5, field6, field7);
    }

    public static String phrase(String field, String field2, String field3, String field4, String field5, String field6, String field7, String field8)
    {
        return phraseRaw(field, field2, field3, field4, field5, field6, field7, field8);
    }

    public static String phrase(String field, String field2, String field3, String field4, String field5, String field6, String field7, String field8, String field9)
    {
        return phraseRaw(field, field2, field3, field4, field5, field6, field7, field8, field9);
    }

    public static String phrase(String field, String field2, String field3, String field4, String field5, String field6, String field7, String field8, String field9, String field10)
    {
        return phraseRaw(field, field2, field3, field4, field5, field6, field7, field8, field9, field10);
    }

    /**
     * Emits one parenthesised group per space-separated term, with groups joined by AND and fields
     * inside a group joined by OR. A first option equal to AND in any case is not a field; it
     * makes the result start with AND. Returns an empty string when there are no options or the
     * phrase is empty or blank.
     */
    public static String phraseRaw(String... fieldOptions)
    {
        if (fieldOptions.length <= 0)
            return "";

        String word = getPhraseWord();
        if (Strings.isNullOrEmpty(word) || word.trim().length() == 0)
            return "";

        StringBuilder sb = new StringBuilder();

        int start = 0;
        if ("AND".equals(fieldOptions[0].toUpperCase()))
        {
            start = 1;
            sb.append("AND (\n");
        }
        else
            sb.append("(\n");

        List<PhraseField> fields = Lists.newArrayList();

        for (int i = start; i < fieldOptions.length; i++)
        {
            PhraseField field = new PhraseField();
            field.name = fieldOptions[i];

            // Only the first two words are used; any qualifier other than LIKE makes the field an
            // equality test.
            if (field.name.contains(" "))
            {
                String[] vs = field.name.split(" ");
                field.name = vs[0];
                field.qualifier = vs[1].toUpperCase();
                field.isLike = "LIKE".equals(field.qualifier);
            }

            fields.add(field);
        }

        String dbType = Dao.getDbType();
        List<String> terms = Splitter.on(" ").omitEmptyStrings().splitToList(word);
        for (int i = 0; i < terms.size(); i++)
        {
            String term = terms.get(i);
            // Escaped once with replaceParam, then reused for every field of the group.
            term = Sql.replaceParam(dbType, term);
            String sql, sp = "  ";
            for (PhraseField field : fields)
            {
                String termValue = term;
                if (field.isLike)
                {
                    // A term holding % or _ gets those prefixed with / plus escape '/', so they
                    // match literally; other terms go in bare between the % wildcards.
                    if (term.contains("%") || term.contains("_"))
                    {
                        termValue = termValue.replace("_", "/_").replace("%", "/%");
                        sql = "(" + field.name + " like '%" + termValue + "%' escape '/')";
                    }
                    else
                        sql = "(" + field.name + " like '%" + termValue + "%')";
                }
                else
                {
                    sql = "(" + field.name + " = '" + termValue + "')";
                }
                // sp starts as two spaces of indentation and becomes OR after the first field of
                // each group.
                sb.append(sp).append(sql);
                sp = " OR ";
            }
            sb.append("\n)\n");
            if (i < terms.size() - 1)
                sb.append("AND (\n");
        }

        return sb.toString();
    }

    /**
     * With phrase a%a b c and fields A.F1 like, B.F2, C.F3 like, this prints three groups. The
     * first is (A.F1 like '%a/%a%' escape '/') OR (B.F2 = 'a%a') OR (C.F3 like '%a/%a%' escape
     * '/'), and the b and c groups use like '%b%' and = 'b'. Setting PHRASE_SLOT lets it run
     * without a request.
     */
    public static void main(String[] args)
    {
        PHRASE_SLOT.set("a%a b c");
        String result = Sql.phrase("A.F1 like", "B.F2", "C.F3 like");
        System.out.println(result);
    }
}
