package br.com.jalravia.dfeconverter.view.components.datetime.component.date;

import java.time.LocalDate;

/**
 * The swing-datetime-picker date picker, with the start and end of the selected range read
 * separately.
 */
public class DatePicker extends raven.datetime.component.date.DatePicker {

	public LocalDate getSelectedDateStart() {
		LocalDate[] periodo = getSelectedDateRange();
		return periodo == null ? null : periodo[0];
	}

	public LocalDate getSelectedDateFinal() {
		LocalDate[] periodo = getSelectedDateRange();
		return periodo == null ? null : periodo[1];
	}
}
