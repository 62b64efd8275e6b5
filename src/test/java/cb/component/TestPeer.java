package cb.component;

import cb.Remedy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import robocode.robotinterfaces.peer.ITeamRobotPeer;

/**
 * The robot's link to Robocode for unit tests: each method answers from a table by its name, with
 * zero, false or null when the table has none, and the last arguments of each call are kept.
 */
class TestPeer implements InvocationHandler {
	
	final HashMap<String, Object> answers = new HashMap<String, Object>();
	final HashMap<String, Object[]> calls = new HashMap<String, Object[]>();
	
	TestPeer() {
		// Matches the 800 by 600 field used in the battles.
		answers.put("getBattleFieldWidth", 800.0);
		answers.put("getBattleFieldHeight", 600.0);
	}
	
	Remedy robot() {
		Remedy remedy = new Remedy();
		// Every call on the peer, from any of its methods, lands in invoke.
		remedy.setPeer((ITeamRobotPeer) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ITeamRobotPeer.class }, this));
		return remedy;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		// Only the last call per name is kept; overloads share an entry, and args is null for
		// no-argument methods.
		calls.put(method.getName(), args);
		if (answers.containsKey(method.getName())) {
			// An answer must box the method's own return type, such as Long for getTime, or the
			// proxy throws ClassCastException.
			return answers.get(method.getName());
		}
		Class<?> type = method.getReturnType();
		// A method returning another primitive type gets null, which the proxy can't unbox.
		return type == double.class ? 0.0 : type == int.class ? 0 : type == long.class ? 0L : type == boolean.class ? false : null;
	}
}
