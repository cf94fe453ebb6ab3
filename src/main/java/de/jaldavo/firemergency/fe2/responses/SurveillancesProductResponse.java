/*
 * Has no fields or methods; instances carry no state.
 */
package de.jaldavo.firemergency.fe2.responses;

public class SurveillancesProductResponse {
}
