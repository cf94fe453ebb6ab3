/*
 * Carries one map marker or drawn path as a plain mutable bean: identity and text, stroke and fill
 * styling, the coordinates that make up the shape, optional icons with sizes at both ends, a
 * parent id and an optional link to an assigned object. Every field is read and written only
 * through its own getter and setter, none of which checks or copies its value, so the defaults
 * below are what a caller gets for anything it never sets.
 */
package de.jaldavo.firemergency.alarmmonitor.data;

import de.jaldavo.fe2.server.data.objects.Coordinates;
import de.jaldavo.fe2.server.data.objects.enums.EPathStyle;
import de.jaldavo.fe2.server.data.objects.enums.EPathType;

import java.util.ArrayList;
import java.util.List;

public class MarkerTransferable {
	/**
	 * Unlike name and note, the id has no default and stays null until setId is called.
	 */
	private String id;
	private String name = "";
	private String note = "";
	private long timestamp;
	/**
	 * Stroke and fill start with the same color string; changing one does not change the other.
	 */
	private String pathStrokeColor = "#d9534f";
	private String fillColor = "#d9534f";
	/**
	 * Styling defaults are a stroke weight of 3 and full opacity (1.0f) for both stroke and fill.
	 */
	private int pathStrokeWeight = 3;
	private float pathStrokeOpacity = 1.0f;
	private float fillOpacity = 1.0f;
	private EPathStyle pathStyle = EPathStyle.SOLID;
	private EPathType pathType = EPathType.POINT;
	private float smoothFactor = 0.7f;
	/**
	 * Starts as an empty mutable list; getPathShape hands out this same list, so a caller adding
	 * points changes this marker, and setPathShape swaps the reference, null included.
	 */
	private List<Coordinates> pathShape = new ArrayList<Coordinates>();
	/**
	 * Both icon dimension arrays stay null until set, and their getters return the stored array
	 * itself rather than a copy.
	 */
	private int[] startIconDimension;
	private int[] endIconDimension;
	private String startIcon;
	private String endIcon;
	private String parent;
	private boolean assignedObject;
	/**
	 * The id is kept apart from the assignedObject flag; neither setter updates the other, so the
	 * two can disagree.
	 */
	private String assigendObjectId;
	private boolean transmitToAM4 = false;

	/**
	 * Sets assignedObject to false, which is also the field's default value.
	 */
	public MarkerTransferable() {
		assignedObject = false;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getPathStrokeColor() {
		return pathStrokeColor;
	}

	public void setPathStrokeColor(String pathStrokeColor) {
		this.pathStrokeColor = pathStrokeColor;
	}

	public String getFillColor() {
		return fillColor;
	}

	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
	}

	public int getPathStrokeWeight() {
		return pathStrokeWeight;
	}

	public void setPathStrokeWeight(int pathStrokeWeight) {
		this.pathStrokeWeight = pathStrokeWeight;
	}

	public float getPathStrokeOpacity() {
		return pathStrokeOpacity;
	}

	public void setPathStrokeOpacity(float pathStrokeOpacity) {
		this.pathStrokeOpacity = pathStrokeOpacity;
	}

	public float getFillOpacity() {
		return fillOpacity;
	}

	public void setFillOpacity(float fillOpacity) {
		this.fillOpacity = fillOpacity;
	}

	public EPathStyle getPathStyle() {
		return pathStyle;
	}

	public void setPathStyle(EPathStyle pathStyle) {
		this.pathStyle = pathStyle;
	}

	public EPathType getPathType() {
		return pathType;
	}

	public void setPathType(EPathType pathType) {
		this.pathType = pathType;
	}

	public float getSmoothFactor() {
		return smoothFactor;
	}

	public void setSmoothFactor(float smoothFactor) {
		this.smoothFactor = smoothFactor;
	}

	public String getStartIcon() {
		return startIcon;
	}

	public void setStartIcon(String startIcon) {
		this.startIcon = startIcon;
	}

	public int[] getStartIconDimension() {
		return startIconDimension;
	}

	public void setStartIconDimension(int[] startIconDimension) {
		this.startIconDimension = startIconDimension;
	}

	public String getEndIcon() {
		return endIcon;
	}

	public void setEndIcon(String endIcon) {
		this.endIcon = endIcon;
	}

	public int[] getEndIconDimension() {
		return endIconDimension;
	}

	public void setEndIconDimension(int[] endIconDimension) {
		this.endIconDimension = endIconDimension;
	}

	public List<Coordinates> getPathShape() {
		return pathShape;
	}

	public void setPathShape(List<Coordinates> pathShape) {
		this.pathShape = pathShape;
	}

	public String getAssigendObjectId() {
		return assigendObjectId;
	}

	public void setAssigendObjectId(String assigendObjectId) {
		this.assigendObjectId = assigendObjectId;
	}

	public boolean isAssignedObject() {
		return assignedObject;
	}

	public void setAssignedObject(boolean assignedObject) {
		this.assignedObject = assignedObject;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public boolean isTransmitToAM4() {
		return transmitToAM4;
	}

	public void setTransmitToAM4(boolean transmitToAM4) {
		this.transmitToAM4 = transmitToAM4;
	}
}
