package com.velnevik.lightapp.model;

import java.util.List;

/**
 * One web container of a layout: its name and position attributes, zoom and visibility, its
 * frame in pixels, and the JS/CSS sources loaded into it.
 */
public class WebClass {
	private String name;
	private String position;
	private boolean zoom;
	private boolean visible;
	private double x;
	private double y;
	private double width;
	private double height;
	private List<WebSourceClass> webSourceClassList;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public boolean isZoom() {
		return zoom;
	}

	public void setZoom(boolean zoom) {
		this.zoom = zoom;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}

	public List<WebSourceClass> getWebSourceClassList() {
		return webSourceClassList;
	}

	public void setWebSourceClassList(List<WebSourceClass> webSourceClassList) {
		this.webSourceClassList = webSourceClassList;
	}
}
