// Stand-in for the platform's ad service, which is not rebuilt: the ad info that NavigateActivity asks for
// (AdInfoManager.loadAdInfo, read back by pages through UXinJSInterface.getAdInfo) holds no ads.
package stubs.server;

import java.util.List;

public class Ads {
    static void register(StubServer s) {
        s.route("/api/get_ad_info", req -> StubServer.json(List.of()));
    }
}
