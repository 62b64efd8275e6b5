/*
 * Builds the robot from radar, energy, gun and movement components and sets its colours.
 */
package cb;

import cb.component.ComponentRobot;
import cb.component.EnergyManagement;
import cb.component.Gun;
import cb.component.Movement;
import cb.component.Radar;

import java.awt.Color;

public class Remedy extends ComponentRobot {
	
	public void setUpComponents() {
		addComponent(new Radar(this));
		// Added before the gun, so each turn the bullet power is set before the gun reads it.
		addComponent(new EnergyManagement(this));
		addComponent(new Gun(this));
		addComponent(new Movement(this));
	}
	
	public void setColours() { 
		setColors(Color.BLACK, Color.DARK_GRAY, Color.MAGENTA);
	}
	
}
