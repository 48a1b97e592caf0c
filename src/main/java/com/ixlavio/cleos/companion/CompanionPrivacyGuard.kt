package com.ixlavio.cleos.companion

/**
 * Hard-coded privacy line for the companion: banking, payment, wallet, password and system-security
 * apps, and notifications that carry codes or money, are never read, shown or opened by it.
 */
object CompanionPrivacyGuard {
    private val sensitivePackages = setOf(
        "com.eg.android.AlipayGphone",
        "com.unionpay",
        "com.chinamworld.main",
        "com.icbc",
        "com.android.bankabc",
        "cmb.pb",
        "com.chinamworld.bocmbci",
        "com.bankcomm.Bankcomm",
        "com.paypal.android.p2pmobile",
        "com.google.android.apps.walletnfcrel",
        "com.android.settings",
        "com.android.vending",
        "com.google.android.gms",
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.x8bit.bitwarden",
        "com.agilebits.onepassword",
        "com.google.android.apps.authenticator2",
        "com.azure.authenticator",
    )

    /** Words in a package name that mark a bank, wallet, payment or password app. */
    private val sensitivePackageWords = listOf("bank", "wallet", "pay", "securities", "stock", "authenticator", "password", "keychain")

    /** Verification codes, passwords and money movements. */
    private val sensitiveText = Regex(
        "验证码|校验码|动态码|动态密码|密码|口令|otp|verification code|passcode|password|" +
            "余额|转账|收款|付款|支付|扣款|到账|消费|银行卡|信用卡|账单|贷款|\\d{4,8}\\s*[（(]?(有效|为您的)",
        RegexOption.IGNORE_CASE,
    )

    fun isSensitivePackage(pkg: String): Boolean {
        val p = pkg.trim()
        if (p.isEmpty()) return false
        if (p in sensitivePackages) return true
        val lower = p.lowercase()
        return sensitivePackageWords.any { lower.contains(it) }
    }

    fun isSensitiveNotification(pkg: String, title: String, text: String): Boolean =
        isSensitivePackage(pkg) || sensitiveText.containsMatchIn(title) || sensitiveText.containsMatchIn(text)
}
