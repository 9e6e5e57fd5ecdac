/*
 * Stand-in for the Play billing service interface, which no registry here serves. The store front
 * only holds a reference of this type; nothing implements it.
 */
package com.android.vending.billing;

public interface IInAppBillingService {
}
