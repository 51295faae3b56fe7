/* Part of the host stand-in: looks keys up in the plug-in's i18n bundle; an unknown key is itself. */
package host;

import com.atlassian.sal.api.message.I18nResolver;

import java.util.ResourceBundle;

public class HostI18nResolver implements I18nResolver {
    private final ResourceBundle bundle;

    public HostI18nResolver(final ResourceBundle bundle) {
        this.bundle = bundle;
    }

    @Override
    public String getText(final String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
