package com.ixlavio.cleos.ui.settings

import com.journeyapps.barcodescanner.CaptureActivity

// 迁移扫码用的扫码页。
class TransferScannerActivity : CaptureActivity()
