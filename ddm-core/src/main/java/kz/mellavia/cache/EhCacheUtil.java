/*
 * Builds a list of RMI URLs, one for each pair of host and cache name.
 */
package kz.mellavia.cache;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class EhCacheUtil {

    private EhCacheUtil() {
    }

    /**
     * "//host/cacheName" for each host of the comma-separated list and each cache, joined with
     * "|"; empty when there is no host.
     */
    public static String getRmiUrls(String rmiHosts, Collection<String> cacheNames) {
        // Example: hosts " h1, ,h2" and caches [a, b] give "//h1/a|//h1/b|//h2/a|//h2/b". Null
        // hosts become an empty string and so give an empty result.
        return Arrays.stream(StringUtils.split(StringUtils.defaultString(rmiHosts), ','))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .flatMap(host -> cacheNames.stream().map(cacheName -> "//" + host + "/" + cacheName))
                .collect(Collectors.joining("|"));
    }
}
