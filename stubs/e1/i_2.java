package e1;

/** Stand-in for Play Billing's ConsumeResponseListener: told the result of a consume. */
public interface i_2 {

    void a(e_2 billingResult);
}
