/*
 * Shows an editable form for one club listing and saves it through the view model. Each text field
 * reads and writes a MutableState the caller passes in, so the typed values live outside this
 * function and persist across its recompositions. Court count keeps only digits as the user types,
 * and the three rates go through decimalInput. Nothing is checked or converted until the save
 * button is pressed; it then builds a Club from the current values and passes it to vm.saveClub.
 */
package com.pelverex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelverex.app.data.model.Club
import com.pelverex.app.ui.theme.padelGreen
import com.pelverex.app.ui.theme.padelInk

// Card body of the club listing editor; the field states are owned by ClubShell.
@Composable
fun ColumnScope.Content(
    vm: AppViewModel,
    ui: UiState,
    nameState: MutableState<String>,
    areaState: MutableState<String>,
    addressState: MutableState<String>,
    descriptionState: MutableState<String>,
    courtCountState: MutableState<String>,
    courtTypeState: MutableState<String>,
    amenitiesState: MutableState<String>,
    peakRateState: MutableState<String>,
    offPeakRateState: MutableState<String>,
    memberRateState: MutableState<String>,
    bookingLinkState: MutableState<String>,
    whatsappState: MutableState<String>,
    offerState: MutableState<String>,
    heldSlotsState: MutableState<String>,
    photoUrlState: MutableState<String>,
) {
    // The by delegation makes each local read and write its caller-owned state directly, so an
    // edit here updates the same state the caller holds.
    var name by nameState
    var area by areaState
    var address by addressState
    var description by descriptionState
    var courtCount by courtCountState
    var courtType by courtTypeState
    var amenities by amenitiesState
    var peakRate by peakRateState
    var offPeakRate by offPeakRateState
    var memberRate by memberRateState
    var bookingLink by bookingLinkState
    var whatsapp by whatsappState
    var offer by offerState
    var heldSlots by heldSlotsState
    var photoUrl by photoUrlState
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Listing details", color = padelInk, style = MaterialTheme.typography.titleLarge)
                    // Free-text fields store exactly what is typed, including surrounding spaces;
                    // trimming happens only when the listing is saved.
                    OutlinedTextField(name, { name = it }, label = { Text("Club name") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(area, { area = it }, label = { Text("Area") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(address, { address = it }, label = { Text("Address") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(description, { description = it }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keeping only digit characters means typing "1a2" stores "12" and "-3"
                        // stores "3". The save step can then still return null from toIntOrNull,
                        // for an empty field or a digit string beyond Int range such as
                        // "99999999999".
                        OutlinedTextField(courtCount, { courtCount = it.filter(Char::isDigit) }, label = { Text("Courts") }, modifier = Modifier.weight(1f))
                        OutlinedTextField(courtType, { courtType = it }, label = { Text("Court type") }, modifier = Modifier.weight(1f))
                    }
                    OutlinedTextField(amenities, { amenities = it }, label = { Text("Amenities") }, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(peakRate, { peakRate = it.decimalInput() }, label = { Text("Peak AED/slot") }, modifier = Modifier.weight(1f))
                        OutlinedTextField(offPeakRate, { offPeakRate = it.decimalInput() }, label = { Text("Off-peak AED/slot") }, modifier = Modifier.weight(1f))
                    }
                    // The member rate follows the same keystroke cleaning and null-on-unparsable
                    // rule as the peak and off-peak rates.
                    OutlinedTextField(memberRate, { memberRate = it.decimalInput() }, label = { Text("Premium member AED/slot") }, modifier = Modifier.fillMaxWidth())
                    // Booking link, WhatsApp number and photo URL get no format check here; they
                    // are only trimmed on save.
                    OutlinedTextField(bookingLink, { bookingLink = it }, label = { Text("Booking link") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(whatsapp, { whatsapp = it }, label = { Text("WhatsApp number") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(offer, { offer = it }, label = { Text("Offer") }, modifier = Modifier.fillMaxWidth())
                    // Held slots stay free text and are saved as held_slots_notes without any
                    // parsing.
                    OutlinedTextField(heldSlots, { heldSlots = it }, label = { Text("Held slots") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(photoUrl, { photoUrl = it }, label = { Text("Photo URL") }, modifier = Modifier.fillMaxWidth())
                    // The Club is built from the state values at the moment of the click. The id
                    // is copied from ui.club, so it is null when ui.club is null. Text fields are
                    // trimmed, so a whitespace-only entry becomes an empty string rather than
                    // null. For example, name "  Arena " is saved as "Arena", while a blank peak
                    // rate is saved as null.
                    Button(
                        onClick = {
                            vm.saveClub(
                                Club(
                                    id = ui.club?.id,
                                    name = name.trim(),
                                    area = area.trim(),
                                    address = address.trim(),
                                    description = description.trim(),
                                    court_count = courtCount.toIntOrNull(),
                                    court_type = courtType.trim(),
                                    amenities = amenities.trim(),
                                    peak_rate = peakRate.toDoubleOrNull(),
                                    off_peak_rate = offPeakRate.toDoubleOrNull(),
                                    member_rate = memberRate.toDoubleOrNull(),
                                    booking_link = bookingLink.trim(),
                                    whatsapp = whatsapp.trim(),
                                    current_offer = offer.trim(),
                                    held_slots_notes = heldSlots.trim(),
                                    photo_url = photoUrl.trim(),
                                ),
                            )
                        },
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = padelGreen, contentColor = padelInk),
                    ) { Text("Save listing") }
                }
            }
