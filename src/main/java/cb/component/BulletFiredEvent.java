/*
 * A Robocode event that carries a bullet just fired, stamped with its fire time, so that
 * components can react to our own shots.
 */
package cb.component;

import robocode.Bullet;
import robocode.Event;

public class BulletFiredEvent extends Event {
	
	private static final long serialVersionUID = 1L;
	
	private Bullet bullet;
	
    public BulletFiredEvent(Bullet b, long fireTime) {
    	setTime(fireTime);
        bullet = b;
    }

    public Bullet getBullet() {
        return bullet;
    }
}
