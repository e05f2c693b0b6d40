/*
 * Carries the query conditions of the transaction detail report as a serializable bean extending
 * CalBaseRptParam. It holds id sets for cost accounts, organizations, warehouses, locations,
 * accounts, business and bill types, schemes, stock types and projects. It also holds a date
 * range, a material range, per-bill-kind filter sets, query objects, bill number texts, voucher
 * status and post arrays, and a group account switch. Setters store references and getters return
 * them without copying, so collections, arrays and dates stay shared with the caller.
 */
package kd.fi.cal.report.newreport.transdtlrpt;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.cal.report.newreport.base.CalBaseRptParam;

public class TransDtlRptParam extends CalBaseRptParam implements Serializable{


	/**
	 * Fixed at 1; changing it makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Each id set holds a repeated id only once; null is stored as given, because nothing here
	 * replaces it with an empty set.
	 */
	private Set<Long> costAccountIdSet;

	private Set<Long> calOrgIdSet;
	
	/**
	 * Dates are mutable and kept by reference, so changing a passed Date later shows up here;
	 * neither setter checks that startDate is not after endDate.
	 */
	private Date endDate;

	private Date startDate;

	private Set<Long> storageOrgIdSet;
	
	private Set<Long> warehsGroupIdSet;
	
	private Set<Long> wareHouseIdSet;
	
	private Set<Long> locationIdSet;

	private Set<Long> accountIdSet;

	private Set<Long> biztypeIdSet;

	private Set<Long> billtypeIdSet;

	private Set<Long> invschemeIdSet;

	private Set<Long> stockTypeIdSet;

	/**
	 * The lower end of the material range is a collection of objects, while the upper end is a
	 * single object.
	 */
	private DynamicObjectCollection materialFrom;
	
	private DynamicObject materialTo;

	private Set<Long> projectIdSet;

	/**
	 * The record, adjust and diff bill filter sets are stored and returned independently; setting
	 * one leaves the other two unchanged.
	 */
	private Set<QFilter> filterRange_recordBill;

	private Set<QFilter> filterRange_adjustBill;

	private Set<QFilter> filterRange_diffBill;

	private Set<String> queryObjects;

	/**
	 * billno and billNumber are separate string fields with their own accessors; setting one does
	 * not touch the other.
	 */
	private String billno;
	
	private String billNumber;
	
	/**
	 * Both status filters are arrays held by reference, so changing an element after the set call
	 * changes what the getter returns.
	 */
	private String[] voucherStatus;
	
	private String[] isPost;

	/**
	 * Defaults to false; its getter is named isgroupaccount() rather than using a get prefix.
	 */
	private boolean isgroupaccount;

	public Set<Long> getCostAccountIdSet() {
		return costAccountIdSet;
	}

	public void setCostAccountIdSet(Set<Long> costAccountIdSet) {
		this.costAccountIdSet = costAccountIdSet;
	}

	public Set<Long> getCalOrgIdSet() {
		return calOrgIdSet;
	}

	public void setCalOrgIdSet(Set<Long> calOrgIdSet) {
		this.calOrgIdSet = calOrgIdSet;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Set<Long> getStorageOrgIdSet() {
		return storageOrgIdSet;
	}

	public void setStorageOrgIdSet(Set<Long> storageOrgIdSet) {
		this.storageOrgIdSet = storageOrgIdSet;
	}

	public Set<Long> getWarehsGroupIdSet() {
		return warehsGroupIdSet;
	}

	public void setWarehsGroupIdSet(Set<Long> warehsGroupIdSet) {
		this.warehsGroupIdSet = warehsGroupIdSet;
	}

	public Set<Long> getWareHouseIdSet() {
		return wareHouseIdSet;
	}

	public void setWareHouseIdSet(Set<Long> wareHouseIdSet) {
		this.wareHouseIdSet = wareHouseIdSet;
	}

	public Set<Long> getLocationIdSet() {
		return locationIdSet;
	}

	public void setLocationIdSet(Set<Long> locationIdSet) {
		this.locationIdSet = locationIdSet;
	}

	public Set<Long> getAccountIdSet() {
		return accountIdSet;
	}

	public void setAccountIdSet(Set<Long> accountIdSet) {
		this.accountIdSet = accountIdSet;
	}

	public Set<Long> getBiztypeIdSet() {
		return biztypeIdSet;
	}

	public void setBiztypeIdSet(Set<Long> biztypeIdSet) {
		this.biztypeIdSet = biztypeIdSet;
	}

	public Set<Long> getBilltypeIdSet() {
		return billtypeIdSet;
	}

	public void setBilltypeIdSet(Set<Long> billtypeIdSet) {
		this.billtypeIdSet = billtypeIdSet;
	}

	public Set<Long> getInvschemeIdSet() {
		return invschemeIdSet;
	}

	public void setInvschemeIdSet(Set<Long> invschemeIdSet) {
		this.invschemeIdSet = invschemeIdSet;
	}

	public DynamicObjectCollection getMaterialFrom() {
		return materialFrom;
	}

	public void setMaterialFrom(DynamicObjectCollection materialFrom) {
		this.materialFrom = materialFrom;
	}

	public DynamicObject getMaterialTo() {
		return materialTo;
	}

	public void setMaterialTo(DynamicObject materialTo) {
		this.materialTo = materialTo;
	}

	public Set<Long> getProjectIdSet() {
		return projectIdSet;
	}

	public void setProjectIdSet(Set<Long> projectIdSet) {
		this.projectIdSet = projectIdSet;
	}

	public String getBillno() {
		return billno;
	}

	public void setBillno(String billno) {
		this.billno = billno;
	}

	public String getBillNumber() {
		return billNumber;
	}

	public void setBillNumber(String billNumber) {
		this.billNumber = billNumber;
	}

	public String[] getVoucherStatus() {
		return voucherStatus;
	}

	public void setVoucherStatus(String[] voucherStatus) {
		this.voucherStatus = voucherStatus;
	}

	public String[] getIsPost() {
		return isPost;
	}

	public void setIsPost(String[] isPost) {
		this.isPost = isPost;
	}

	public Set<QFilter> getFilterRange_recordBill() {
		return filterRange_recordBill;
	}

	public void setFilterRange_recordBill(Set<QFilter> filterRange_recordBill) {
		this.filterRange_recordBill = filterRange_recordBill;
	}

	public Set<QFilter> getFilterRange_adjustBill() {
		return filterRange_adjustBill;
	}

	public void setFilterRange_adjustBill(Set<QFilter> filterRange_adjustBill) {
		this.filterRange_adjustBill = filterRange_adjustBill;
	}

	public Set<QFilter> getFilterRange_diffBill() {
		return filterRange_diffBill;
	}

	public void setFilterRange_diffBill(Set<QFilter> filterRange_diffBill) {
		this.filterRange_diffBill = filterRange_diffBill;
	}

	public boolean isgroupaccount() {
		return isgroupaccount;
	}

	public void setIsgroupaccount(boolean isgroupaccount) {
		this.isgroupaccount = isgroupaccount;
	}

	public Set<String> getQueryObjects() {
		return queryObjects;
	}

	public void setQueryObjects(Set<String> queryObjects) {
		this.queryObjects = queryObjects;
	}

	public Set<Long> getStockTypeIdSet() {
		return stockTypeIdSet;
	}

	public void setStockTypeIdSet(Set<Long> stockTypeIdSet) {
		this.stockTypeIdSet = stockTypeIdSet;
	}



}
