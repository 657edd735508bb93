/*
 * Plain data holder with public sortie code, customer and e-bill flag fields.
 */
package com.telraren.data;

public class PendingInvoice {
	public String SortieCode;
	public String Customer;
	public boolean eBill;
}
