/*
 * Stand-in for the box terminal SDK's barcode parameters (device defaults).
 */
package com.iboxpay.print.model;

public class BarCodeParams {
}
