/*
 * Reads old view preference rows with a native SQL query taken from the property
 * com.seldavex.sd.env.view.preference.migration.query. It returns them as key/value maps for
 * ViewPreferenceService to write out, using the DAO's current session.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.env.Config;
import com.seldavex.common.spring.orm.CommonDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
class LegacyFetcher extends CommonDao<Object>{

    private final Logger logger = LoggerFactory.getLogger(getClass());


    public List<Map<String, String>> viewPreferences() {
        List<Map<String, String>> result = new ArrayList();
        Session session = currentSession();
        try {
            String query = Config.getProperty("com.seldavex.sd.env.view.preference.migration.query");
            // A missing or empty query yields an empty list without touching the database.
            if(query == null || query.isEmpty()) {
                logger.warn("Query for migrating view preference is empty [{}]", query);
                return Collections.emptyList();
            }
            List<Object[]> viewPreferences = session.createSQLQuery(query).list();
            for (Object[] row : viewPreferences) {
                Map<String, String> viewPreference = new HashMap();
                // Column 0 becomes key and column 1 becomes value; a null column throws here and
                // is caught below.
                viewPreference.put("key", row[0].toString());
                viewPreference.put("value", row[1].toString());
                result.add(viewPreference);
            }
            return result;
        } catch (Exception e) {
            logger.warn("Failed to fetch view preferences to migrate", e);
            return Collections.emptyList();
        }
    }
}
