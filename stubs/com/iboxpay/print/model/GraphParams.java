/*
 * Stand-in for the box terminal SDK's image parameters (device defaults).
 */
package com.iboxpay.print.model;

public class GraphParams {
}
