package model;

/**
 * One extra service of a reservation, stored as "id:quantity:price" in the reservation's service
 * list. A price of -1 means the catalogue price applies.
 */
public class ServiceItem {
	private final long serviceId;
	private int quantity;
	private double price;

	public ServiceItem(long serviceId, int quantity, double price) {
		this.serviceId = serviceId;
		this.quantity = quantity;
		this.price = price;
	}

	public long getServiceId() {
		return serviceId;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	/** For a service charged per own days (-9996) the quantity is its number of days. */
	public int getDays() {
		return quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
