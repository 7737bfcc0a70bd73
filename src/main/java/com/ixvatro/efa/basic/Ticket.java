/*
 * Holds one ticket offer or purchase: fare and naming, validity dates, trip endpoints, selectable
 * backends and a list of options. getTitle, getPrice, getFormattedPrice and getDescription expose
 * it as a shopping-cart item. The default constructor seeds currency and unit name from AppConfig,
 * while the copy constructor shares most fields and rebuilds the options with the new ticket as
 * owner. addTicketOption points each option back to its ticket and keeps the list sorted by order.
 * Equality and hashing cover only fare, key, name, purchasability, the three dates, tariff area,
 * uid, unit name and units.
 */
package com.ixvatro.efa.basic;

import android.content.Context;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketExtension;
import com.ixvatro.efa.ticketing.TicketOption;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.List;

/**
 * Class representing a ticket.
 * 
 */
public class Ticket implements Serializable, ShoppingCart.ShoppingCartItem {
	private String currencyCode = "EUR"; // default

	/**
	 * Stays -1 until setFare is called.
	 */
	private float fare = -1;

	private String name = null;

	private String details = null;

	private String key = null;

	// the valid tariff area (Zone)
	private String tariffArea = null;

	private String unitName = null;

	private String units = null;

	int[] ticketingBackendIconResIds = null;

	int viewHierarchyLevel = 0;

	String ownerType = null;

	private String orgId = null;

	private String trafficNetworkId = null;

	/**
	 * Null until the first addTicketOption or setTicketOptions call, so getTicketOptions can
	 * return null.
	 */
	List<TicketOption> ticketOptions = null;

	/**
	 * Return translated name of ticket or key if no translation found.
	 */
	public static String getTranslatedName(String key) {
		// The lookup name is "Ticket." plus the key with spaces turned into underscores; for
		// example, "Day Ticket" becomes "Ticket.Day_Ticket". A result equal to that lookup name
		// counts as untranslated, and the key is then returned unchanged. key must be non-null.
		String name = "Ticket." + key.replaceAll(" ", "_");
		String translatedName = I18n.get(name);

		if (translatedName.equals(name))
			name = key;
		else
			name = translatedName;

		return name;
	}

	/**
	 * Return translated name of child ticket or key if no translation found.
	 */
	public static String getTranslatedNameChild(String key) {
		// Works like getTranslatedName with ".Child" appended, so "Day Ticket" looks up
		// "Ticket.Day_Ticket.Child"; when untranslated it falls back to the plain key, not to the
		// adult translation.
		String name = "Ticket." + key.replaceAll(" ", "_") + ".Child";
		String translatedName = I18n.get(name);

		if (translatedName.equals(name))
			name = key;
		else
			name = translatedName;

		return name;
	}

	private boolean purchasable;

	Date purchasedAt;
	Date validFrom;
	Date validTo;
	Date cancellableTo;

	Odv origin;
	Odv destination;

	String via;

	private String tariffInfo;

	/**
	 * unique ID of the ticket
	 */
	private String uid;

	String selectedTicketingBackend = null;

	TicketExtension ticketExtension = null;

	String[] ticketingBackends = null;

	public Ticket() {
		// The currency is taken from the config only when set; otherwise the "EUR" field default
		// stays. The unit name is copied even when the config value is null.
		String currency = AppConfig.getInstance().Ticket_CurrencyCode;
		if (currency != null)
			setCurrencyCode(currency);

		setUnitName(AppConfig.getInstance().Ticket_UnitName);
	}

	/**
	 * Dates, Odvs, the arrays and the extension are shared by reference. Options are rebuilt
	 * with this ticket as owner.
	 */
	public Ticket(Ticket ticket) {
		uid = ticket.uid;
		cancellableTo = ticket.cancellableTo;
		origin = ticket.origin;
		destination = ticket.destination;
		via = ticket.via;
		currencyCode = ticket.currencyCode;
		details = ticket.details;
		fare = ticket.fare;
		key = ticket.key;
		name = ticket.name;
		viewHierarchyLevel = ticket.viewHierarchyLevel;
		purchasable = ticket.purchasable;
		purchasedAt = ticket.purchasedAt;
		selectedTicketingBackend = ticket.selectedTicketingBackend;
		tariffArea = ticket.tariffArea;
		ticketExtension = ticket.ticketExtension;
		ticketingBackendIconResIds = ticket.ticketingBackendIconResIds;
		ownerType = ticket.ownerType;
		orgId = ticket.orgId;
		validFrom = ticket.validFrom;
		validTo = ticket.validTo;
		units = ticket.units;
		unitName = ticket.unitName;
		tariffInfo = ticket.tariffInfo;
		ticketingBackends = ticket.ticketingBackends;
		trafficNetworkId = ticket.trafficNetworkId;

		// A null option list stays null. Otherwise each option is copied with this ticket as
		// owner, in the source's existing order and without re-sorting.
		if (ticket.ticketOptions != null) {
			this.ticketOptions = new ArrayList<TicketOption>();
			for (TicketOption to : ticket.ticketOptions) {
				this.ticketOptions.add(new TicketOption(to, this));
			}
		}

	}

	public String getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(String ownerType) {
		this.ownerType = ownerType;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public final float getFare() {
		return fare;
	}

	/**
	 *
	 * @return the fare formatted in the configured currency
	 */
	public String getFormattedFare() {
		NumberFormat formatter = NumberFormat.getCurrencyInstance();
		// The currency comes from the app configuration at call time, with an "EUR" fallback; the
		// ticket's currencyCode field is not read. NumberFormat uses the default locale for the
		// symbol and separators, and an unknown code makes Currency.getInstance throw.
		String currencyCode = AppConfig.getInstance().Ticket_CurrencyCode;
		if (currencyCode == null)
			currencyCode = "EUR";
		Currency cur = Currency.getInstance(currencyCode);
		formatter.setCurrency(cur);
		String ticketStr = formatter.format(getFare());

		return ticketStr;
	}

	/**
	 * Get description of ticket
	 * 
	 * @param context
	 *            to resolve localized Strings
	 */
	@Override
	public String getDescription(Context context) {
		// With no context the zone label is empty, which leaves a leading space before the area.
		String areaTitle;
		if (context == null) {
			areaTitle = "";
		} else {
			areaTitle = context.getString(R.string.zone);
		}

		// Each part is added only when its field is set. With area "A", origin "X", via "Y",
		// destination "Z" and owner type "Adult", the result is the zone label followed by " A, X
		// → Y → Z, Adult". When only the area is set, a trailing ", " remains.
		String retVal = tariffArea != null ? areaTitle + " " + tariffArea + ", " : "";
		retVal += origin != null ? origin.getFullName() : "";
		retVal += via != null ? " → " + via : "";
		retVal += destination != null ? " → " + destination.getFullName() : "";
		retVal += ownerType != null ? ", " + ownerType : "";

		// Collapses a doubled comma, which appears when a field value itself ends in a comma just
		// before the ", " separator.
		return retVal.replace(",,", ",");
	}

	public String getKey() {
		return key;
	}

	public final String getName() {
		return name;
	}

	public String getUnitName() {
		return unitName;
	}

	public final String getUnits() {
		return units;
	}

	public void setCurrencyCode(String currency) {
		this.currencyCode = currency;
	}

	public final void setFare(float fareAdult) {
		this.fare = fareAdult;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	public final void setUnits(String unitsAdult) {
		this.units = unitsAdult;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public boolean isPurchasable() {
		return purchasable;
	}

	public void setPurchasable(boolean purchasable) {
		this.purchasable = purchasable;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public String getTitle() {
		return this.name;
	}

	@Override
	public String getFormattedPrice() {
		return getFormattedFare();
	}

	@Override
	public float getPrice() {
		return this.fare;
	}

	public Date getPurchasedAt() {
		return purchasedAt;
	}

	public void setPurchasedAt(Date purchasedAt) {
		this.purchasedAt = purchasedAt;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public void setValidFrom(Date validFrom) {
		this.validFrom = validFrom;
	}

	public Date getValidTo() {
		return validTo;
	}

	public void setValidTo(Date validTo) {
		this.validTo = validTo;
	}

	public Date getCancellableTo() {
		return cancellableTo;
	}

	public void setCancellableTo(Date cancellableTo) {
		this.cancellableTo = cancellableTo;
	}

	public int[] getTicketingBackendIconResId() {
		return ticketingBackendIconResIds;
	}

	public void setTicketingBackendIconResId(int[] ticketingBackendIconResComponents) {
		this.ticketingBackendIconResIds = ticketingBackendIconResComponents;
	}

	public TicketExtension getTicketExtension() {
		return ticketExtension;
	}

	public void setTicketExtension(TicketExtension ticketExtension) {
		this.ticketExtension = ticketExtension;
	}

	public String getSelectedTicketingBackend() {
		// With no explicit choice and exactly one backend, that backend is the implicit selection.
		// With no backends or several, null is returned until one is set.
		if (selectedTicketingBackend == null && ticketingBackends != null && ticketingBackends.length == 1) {
			return ticketingBackends[0];
		}
		return selectedTicketingBackend;
	}

	/**
	 * @param selectedTicketingBackend
	 *            - null to use default selection
	 */
	public void setSelectedTicketingBackend(String selectedTicketingBackend) {
		this.selectedTicketingBackend = selectedTicketingBackend;
	}

	public String[] getTicketingBackends() {
		return ticketingBackends;
	}

	public void setTicketingBackends(String[] ticketingBackends) {
		this.ticketingBackends = ticketingBackends;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, so equal tickets hash alike. Origin, destination, via,
		// options, currency and details are ignored by both.
		result = prime * result + Float.floatToIntBits(fare);
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (purchasable ? 1231 : 1237);
		result = prime * result + ((purchasedAt == null) ? 0 : purchasedAt.hashCode());
		result = prime * result + ((getTariffArea() == null) ? 0 : getTariffArea().hashCode());
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		result = prime * result + ((unitName == null) ? 0 : unitName.hashCode());
		result = prime * result + ((units == null) ? 0 : units.hashCode());
		result = prime * result + ((validFrom == null) ? 0 : validFrom.hashCode());
		result = prime * result + ((validTo == null) ? 0 : validTo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Ticket other = (Ticket) obj;
		// Bit comparison treats NaN fares as equal and 0.0 and -0.0 as different.
		if (Float.floatToIntBits(fare) != Float.floatToIntBits(other.fare))
			return false;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (purchasable != other.purchasable)
			return false;
		if (purchasedAt == null) {
			if (other.purchasedAt != null)
				return false;
		} else if (!purchasedAt.equals(other.purchasedAt))
			return false;
		if (getTariffArea() == null) {
			if (other.getTariffArea() != null)
				return false;
		} else if (!getTariffArea().equals(other.getTariffArea()))
			return false;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		if (unitName == null) {
			if (other.unitName != null)
				return false;
		} else if (!unitName.equals(other.unitName))
			return false;
		if (units == null) {
			if (other.units != null)
				return false;
		} else if (!units.equals(other.units))
			return false;
		if (validFrom == null) {
			if (other.validFrom != null)
				return false;
		} else if (!validFrom.equals(other.validFrom))
			return false;
		if (validTo == null) {
			if (other.validTo != null)
				return false;
		} else if (!validTo.equals(other.validTo))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Ticket [currencyCode=" + currencyCode + ", fare=" + fare + ", name=" + name + ", tariffArea=" + tariffArea + ",  purchdhasedAt=" + purchasedAt + " validFrom=" + validFrom
				+ ", origin=" + origin + ", destination=" + destination + ", via=" + via + ", ticketOptions=" + ticketOptions + "]";
	}

	public List<TicketOption> getTicketOptions() {
		return ticketOptions;
	}

	public void setTicketOptions(List<TicketOption> ticketOptions) {
		this.ticketOptions = ticketOptions;
	}

	public void addTicketOption(TicketOption ticketOption) {
		// Reassigns the option's owner to this ticket before storing it.
		ticketOption.ticket = this;
		if (this.ticketOptions == null)
			this.ticketOptions = new ArrayList<TicketOption>();
		this.ticketOptions.add(ticketOption);
		// The list is re-sorted by getOrder on every add. Collections.sort is stable, so options
		// with equal order keep their insertion order. Lists passed to setTicketOptions are
		// neither sorted nor given this ticket as owner.
		Collections.sort(this.ticketOptions, new Comparator<TicketOption>() {
			@Override
			public int compare(TicketOption lhs, TicketOption rhs) {
				return lhs.getOrder().compareTo(rhs.getOrder());
			}
		});
	}

	public TicketOption findTicketOptionByType(String type) {
		TicketOption retVal = null;
		if (ticketOptions != null) {
			for (TicketOption to : ticketOptions) {
				// Returns the first match in list order, or null when the list is null or nothing
				// matches; each option's type must be non-null.
				if (to.type.equals(type)) {
					retVal = to;
					break;
				}
			}
		}
		return retVal;
	}

	/**
	 * @return the tariffArea (valid zones), may be null
	 */
	public String getTariffArea() {
		return tariffArea;
	}

	/**
	 * @param tariffArea
	 *            the tariffArea (valid zones)
	 */
	public void setTariffArea(String tariffArea) {
		this.tariffArea = tariffArea;
	}

	public Odv getOrigin() {
		return origin;
	}

	public void setOrigin(Odv origin) {
		this.origin = origin;
	}

	public Odv getDestination() {
		return destination;
	}

	public void setDestination(Odv destination) {
		this.destination = destination;
	}

	public String getVia() {
		return via;
	}

	public void setVia(String via) {
		this.via = via;
	}

	public int getViewHierarchyLevel() {
		return viewHierarchyLevel;
	}

	public void setViewHierarchyLevel(int viewHierarchyLevel) {
		this.viewHierarchyLevel = viewHierarchyLevel;
	}

	public String getTariffInfo() {
		return tariffInfo;
	}

	public void setTariffInfo(String tariffInfo) {
		this.tariffInfo = tariffInfo;
	}

	public void clearTicketOptions() {
		// Empties the list in place and keeps it non-null, so a list handed in through
		// setTicketOptions is also emptied for anything else holding it.
		if (ticketOptions != null)
			ticketOptions.clear();
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getTrafficNetworkId() {
		return trafficNetworkId;
	}

	public void setTrafficNetworkId(String trafficNetworkId) {
		this.trafficNetworkId = trafficNetworkId;
	}

}
