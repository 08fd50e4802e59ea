package ru.branono.quiclab

data class ResearchCapturePlan(
    val allowedApps: Set<String>?,
    val excludedApps: Set<String>,
    val vpnApps: Set<String>,
    // False only when the scope is vpn_only and the VPN routes selected subnets.
    val allRoutes: Boolean,
) {
    companion object {
        fun build(vpnMode: Int, vpnApps: Set<String>, scope: ResearchScope): ResearchCapturePlan {
            val additive = scope.mode != "vpn_only"
            // Null means no allow-list, so VPN mode 1 with all_apps captures every app; under
            // vpn_only the list is just the VPN apps.
            val allowed = if (vpnMode == 1 && scope.mode != "all_apps") {
                vpnApps + if (additive) scope.packages else emptySet()
            } else null
            // Under vpn_plus_apps the scoped packages are taken out of the excluded apps;
            // all_apps excludes nothing.
            val excluded = if (vpnMode == 2) when (scope.mode) {
                "all_apps" -> emptySet()
                "vpn_plus_apps" -> vpnApps - scope.packages
                else -> vpnApps
            } else emptySet()
            // Example: vpn_only with VPN mode 3 gives allRoutes false; any other scope or mode
            // gives true.
            return ResearchCapturePlan(allowed, excluded, vpnApps.toSet(), allRoutes = additive || vpnMode != 3)
        }
    }
}
