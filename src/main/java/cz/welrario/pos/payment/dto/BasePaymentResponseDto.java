/*
 * Empty base type for payment response objects; it declares no fields or methods.
 */
package cz.welrario.pos.payment.dto;

public class BasePaymentResponseDto {
}
