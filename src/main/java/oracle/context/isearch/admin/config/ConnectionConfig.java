/*
 * The admin tool's settings, read once from ConnectionConfig.properties beside this class;
 * getString gives a setting's value, or null when it is not set.
 */
package oracle.context.isearch.admin.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConnectionConfig {

    private static ConnectionConfig m_instance = null;

    private Properties m_settings = new Properties();

    private ConnectionConfig() throws IOException {
        InputStream in = ConnectionConfig.class
                .getResourceAsStream("ConnectionConfig.properties");
        try {
            m_settings.load(in);
        } finally {
            in.close();
        }
    }

    public static synchronized ConnectionConfig instance() {
        if (m_instance == null) {
            try {
                m_instance = new ConnectionConfig();
            } catch (IOException e) {
                throw new IllegalStateException("Settings not readable", e);
            }
        }
        return m_instance;
    }

    public String getString(String key) {
        return m_settings.getProperty(key);
    }
}
