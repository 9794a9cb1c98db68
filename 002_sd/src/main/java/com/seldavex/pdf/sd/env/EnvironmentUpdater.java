/*
 * Copies config rows from the database into the shared Config properties, one category at a time.
 * update walks a fixed list of category names; for each one, updateProperties fetches the matching
 * rows and merges them into that category's Properties and into the all-properties cache.
 */
package com.seldavex.pdf.sd.env;

import com.seldavex.common.env.Config;
import com.seldavex.common.spring.SpringEnvironment;
import com.seldavex.common.spring.orm.CommonDao;

import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
class EnvironmentUpdater {

    @Autowired
    @Qualifier("commonDao")
    CommonDao<StreamdocsConfig> streamdocsConfigDao;

    public void update() {
        String[] targetProperties = {
            "applicationProperties",
            "localPathProperties",
            "customProperties",
            "mailProperties",
            "serverProperties",
            "moduleProperties",
            "clientProperties",
            "viewProperties",
            "preferences",
            "featureProperties",
        };

        // A category with no rows leaves both its Properties and the cache untouched.
        for (String category : targetProperties)
            updateProperties(category);
    }

    private Properties fetchProperties(String propertyType) {
        List<StreamdocsConfig> configs =
            streamdocsConfigDao.fetchListByProperty(StreamdocsConfig.class, "category", propertyType);

        if (configs.size() == 0) return null;

        // Properties's not-null values
        Properties prop = new Properties();
        for (StreamdocsConfig config : configs)
            prop.put(config.getKey(), config.getValue());

        return prop;
    }

    void updateProperties(String category) {
        Properties fetched = fetchProperties(category);
        if (fetched == null) return;

        Properties properties = Config.getProperties(category);
        // A new Properties object is built and registered with the environment only when the
        // category is absent; otherwise the fetched values overwrite existing entries in place.
        if (properties == null) {
            properties = new Properties();
            properties.putAll(fetched);
            SpringEnvironment environment = Config.getEnvironment();
            environment.addProperties(properties);
        } else {
            properties.putAll(fetched);
        }

        Config.getAllProperties().putAll(fetched);
    }

}
