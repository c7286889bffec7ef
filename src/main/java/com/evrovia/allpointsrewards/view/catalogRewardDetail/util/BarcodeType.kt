/*
 * Maps barcode type strings to ZXing formats. Several retail types share EAN_13, and PLU has no
 * format.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail.util

import com.google.zxing.BarcodeFormat

enum class BarcodeType(val type: String, val format: BarcodeFormat?) {
  UPC("UPC", BarcodeFormat.EAN_13),
  EAN13("EAN-13", BarcodeFormat.EAN_13),
  GS1("GS1", BarcodeFormat.EAN_13),
  PLU("PLU", null),
  GTIN13("GTIN-13", BarcodeFormat.EAN_13),
  GS1128GSRN("GS1-128-GSRN", BarcodeFormat.CODE_128),
  CODE128("CODE-128", BarcodeFormat.CODE_128),
  QR("QR_CODE", BarcodeFormat.QR_CODE);

  companion object {
    /**
     * Compares the string exactly, including case, against each type. Null or unknown input
     * returns null.
     */
    fun fromValue(value: String?): BarcodeType? {
      for (barcodeType in BarcodeType.values()) {
        if (barcodeType.type == value) {
          return barcodeType
        }
      }
      return null
    }
  }
}
