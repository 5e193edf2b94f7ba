package de.pelvera.stuttgart.weldanor2.datastructure;

/**
 * Why a zone was excluded from further processing.
 */
public record ExclusionReason(String reason) {
}
