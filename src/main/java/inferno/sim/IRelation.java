package inferno.sim;

import java.io.Serializable;

/**
 * A relation one agent holds to another; kept by {@link OccAgent} and looked
 * up by its class.
 */
public interface IRelation extends Serializable
{
	/** Held by an assisted agent: the agent that helps it. */
	public static class AssistedBy implements IRelation
	{
		static final long serialVersionUID = 1L;
		public final OccAgent agentHelping;

		/**
		 * Only stores the helper. The matching Assisting relation on the helper is added
		 * separately.
		 */
		public AssistedBy(OccAgent agentHelping) {
			this.agentHelping = agentHelping;
		}
	}

	/** Held by a helping agent: the agent it assists. */
	public static class Assisting implements IRelation
	{
		static final long serialVersionUID = 1L;
		public final OccAgent agentAssisted;

		public Assisting(OccAgent agentAssisted) {
			this.agentAssisted = agentAssisted;
		}
	}
}
